package app.service

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
    private val long = "ü→" + "x".repeat(200_000) + "end"

    @Test
    fun repliesCrossInAckedChunksAndAnEmptyOneStillEnds() {
        val replies = ArrayList<Any?>()
        val stub = { CallbackBinderStub(ArrayList<Any?>()) { replies += it } }
        runBlocking {
            ChunkDispatcher(1, long, ChunkSink.Proxy(stub())).run()
            ChunkDispatcher(1, "", ChunkSink.Proxy(stub())).run()
            ChunkDispatcher(0, "", ChunkSink.Proxy(stub())).run()
        }
        assertEquals(listOf<Any?>(long, ""), replies)
        assertTrue(util.Utils.toChunks(long).size > 1)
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
        assertTrue(parts.isEmpty())
    }

    @Test
    fun runTimeAndTerminalsCrossAsTheStubsReadThem() {
        val runTime = CompletableDeferred<Any?>()
        VpnCallback.Proxy(ResultBinderStub(runTime)).onResult(42L)
        assertEquals(42L, runTime.getCompleted())

        val seen = ArrayList<String>()
        ServiceController.diagnosticSink = { event, map -> if (event == "start:terminal") seen += "${map["leg"]} ${map["code"]} ${map["reason"]} ${map["committed"]}" }
        val acks = EventSinkProxy(AttemptAckStub())
        acks.reportAttemptFailure(Outcome.Error.ordinal, "x-1", "prepare-failed")
        acks.reportAttempt(Outcome.Success.ordinal, "x-1", "committed", true)
        assertTrue(AppHarness.await({ seen.size == 2 }, 5000))
        ServiceController.diagnosticSink = null
        assertEquals(listOf("prepare 1 prepare-failed null", "settle 0 committed true"), seen)
    }
}
