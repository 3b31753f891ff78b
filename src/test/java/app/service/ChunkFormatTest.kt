/*
 * Runs the remote's chunked senders against the main process's reading stubs in one JVM under
 * Robolectric: ChunkDispatcher into CallbackBinderStub, UuidChunkSender into EventBinder, and
 * VpnCallback and EventSinkProxy into the result and ack stubs. Each stub rebuilds a value from
 * the parcels it receives and hands it to a callback, and the tests compare what was rebuilt with
 * what was sent. It also checks that cancelling a send, or a merger that throws, stops the
 * coroutines involved.
 */
package app.service

import android.os.Binder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import snapshot.AttemptAckStub
import snapshot.CallbackBinderStub
import snapshot.EventBinder
import snapshot.ResultBinderStub
import snapshot.ServiceController
import testing.AppHarness

/** The remote's senders write, parcel by parcel, what the main process's stubs read. */
@RunWith(RobolectricTestRunner::class)
class ChunkFormatTest {
    /**
     * Multi-byte characters at the start, a 200,000-character body and a marker at the end, so a
     * string that splits into several chunks must arrive whole, with both ends intact.
     */
    private val long = "ü→" + "x".repeat(200_000) + "end"

    @Test
    fun repliesCrossInAckedChunksAndAnEmptyOneStillEnds() {
        val replies = ArrayList<Any?>()
        // A fresh stub for each send, so every dispatch is read with its own buffer while all the
        // rebuilt replies gather in one list.
        val stub = { CallbackBinderStub(ArrayList<Any?>()) { replies += it } }
        runBlocking {
            ChunkDispatcher(1, long, ChunkSink.Proxy(stub())).run()
            ChunkDispatcher(1, "", ChunkSink.Proxy(stub())).run()
            // A send whose first argument is 0 delivers nothing, since the expected list holds
            // only two replies.
            ChunkDispatcher(0, "", ChunkSink.Proxy(stub())).run()
        }
        assertEquals(listOf<Any?>(long, ""), replies)
        assertTrue(util.Utils.toChunks(long).size > 1)
    }

    @Test
    fun cancelledSendsAndAFailedMergeStopTheirWork() {
        // A sink that never acks: cancelling the sender stops its caller too.
        val silent = object : ChunkSink {
            override fun asBinder() = Binder()
            override fun deliver(data: ByteArray?, last: Boolean, ack: AckInterface?) {}
        }
        var after = false
        // Unconfined starts the launch at once on this thread, and it suspends inside run because
        // silent never acks.
        val sender = CoroutineScope(Dispatchers.Unconfined).launch {
            ChunkDispatcher(1, "x", silent).run()
            after = true
        }
        runBlocking { sender.cancelAndJoin() }
        assertFalse(after)
        // A merger that throws ends the merge, and the producers still waiting on their sources go with it.
        val outer = CoroutineScope(Dispatchers.Unconfined)
        // Each source emits once and then waits forever, so only cancellation can end it.
        val sources = Array<Flow<Any?>>(2) { i -> flow { emit(i); awaitCancellation() } }
        val merge = ChunkDispatcher(2, scope = outer, sources = sources, merger = { error("merge") }, collector = FlowCollector {})
        assertTrue(runCatching { runBlocking { merge.run() } }.isFailure)
        // The producers run in outer, so an empty child list shows the failed merge cancelled them
        // instead of leaving them waiting.
        assertTrue(AppHarness.await({ outer.coroutineContext.job.children.none() }, 5000))
    }

    @Test
    fun eventsCrossInChunksUnderOneId() {
        val events = ArrayList<Any?>()
        val parts = HashMap<Any?, Any?>()
        val target = UploadTarget.Proxy(EventBinder(parts) { events += it })
        runBlocking {
            UuidChunkSender(long, target).run()
            UuidChunkSender("{}", target).run()
        }
        assertEquals(listOf<Any?>(long, "{}"), events)
        // An empty parts map after both sends means no partly received event was left behind.
        assertTrue(parts.isEmpty())
    }

    @Test
    fun runTimeAndTerminalsCrossAsTheStubsReadThem() {
        val runTime = CompletableDeferred<Any?>()
        VpnCallback.Proxy(ResultBinderStub(runTime)).onResult(42L)
        assertEquals(42L, runTime.getCompleted())

        val seen = ArrayList<String>()
        // Only start:terminal events are kept, each flattened to its leg, code, reason and
        // committed values.
        ServiceController.diagnosticSink = { event, map -> if (event == "start:terminal") seen += "${map["leg"]} ${map["code"]} ${map["reason"]} ${map["committed"]}" }
        val acks = EventSinkProxy(AttemptAckStub())
        acks.reportAttemptFailure(Outcome.Error.ordinal, "x-1", "prepare-failed")
        acks.reportAttempt(Outcome.Success.ordinal, "x-1", "committed", true)
        assertTrue(AppHarness.await({ seen.size == 2 }, 5000))
        ServiceController.diagnosticSink = null
        // The failure report reads as leg prepare with code 1 and no committed value, and the
        // success as leg settle with code 0.
        assertEquals(listOf("prepare 1 prepare-failed null", "settle 0 committed true"), seen)
    }
}
