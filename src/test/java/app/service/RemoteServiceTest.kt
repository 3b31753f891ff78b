/*
 * Exercises the remote service as one Robolectric process sees it: core calls through the app
 * harness, legs started and stopped through CoreBridge with Acks recording the replies, chunked
 * core events, and bindings to VpnService or CommonService. reset clears LegCoordinator's static
 * fields, ParamsHolder and CoreBridge before and after each test, so no leg or binding carries
 * over. onMain runs a suspending CoreBridge call in AppHolder.instance and polls for its result,
 * and the other helpers poll the same way for binders and acks.
 */
package app.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.IBinder
import com.google.gson.JsonParser
import com.mivario.clash.service.CommonService
import com.mivario.clash.service.RemoteService
import com.mivario.clash.service.VpnService
import com.mivario.clash.service.models.VpnOptions
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import service.AppHolder
import service.ProxyController
import snapshot.CoreBridge
import snapshot.OkValue
import testing.AppHarness
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** The remote service as the main process reaches it: core calls, legs over the binder, events and bindings. */
@RunWith(RobolectricTestRunner::class)
class RemoteServiceTest {
    /** The main process's ack binder (AttemptAckStub's place): records code 1 and code 2. */
    class Acks : Binder(), EventSink {
        /**
         * Copy-on-write, so the test can poll it while reports are added from other threads.
         */
        val seen = CopyOnWriteArrayList<String>()

        init {
            // Registers this object as the local EventSink for its descriptor, so an interface
            // lookup on this binder in the same process gets it back directly.
            attachInterface(this, EventSink.DESCRIPTOR)
        }

        override fun asBinder() = this

        override fun reportAttemptFailure(errorId: Int, attemptId: String, reason: String) {
            // The code is an Outcome ordinal; a value outside Outcome's entries throws here.
            seen += "prepare $attemptId ${Outcome.entries[errorId]} $reason"
        }

        override fun reportAttempt(outcomeId: Int, attemptId: String, reason: String, fromSession: Boolean) {
            seen += "settle $attemptId $fromSession ${Outcome.entries[outcomeId]} $reason"
        }
    }

    @Before
    @After
    fun reset() {
        // The remote's state is process-wide: each test starts from a fresh remote process.
        for (name in listOf("state", "leg")) {
            LegCoordinator::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        ParamsHolder.binding = null
        ParamsHolder.boundIntent = null
        ParamsHolder.commitTime = 0L
        ParamsHolder.timestamp = 0L
        CoreBridge.stop()
    }

    private fun <T> onMain(block: suspend () -> T): T {
        // Null until the launched block finishes; runCatching keeps any exception so getOrThrow
        // rethrows it on the test thread.
        var out: Result<T>? = null
        AppHolder.instance.launch { out = runCatching { block() } }
        // Waits up to 20 seconds, so a block that never finishes fails the assert instead of
        // hanging.
        assertTrue(AppHarness.await({ out != null }, 20_000))
        return out!!.getOrThrow()
    }

    private fun bind(app: Context, service: Class<*>): IBinder {
        var binder: IBinder? = null
        // BIND_AUTO_CREATE creates the service if needed; the binder comes from the first connect
        // callback.
        app.bindService(Intent(app, service), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) { binder = service }
            override fun onServiceDisconnected(name: ComponentName) {}
        }, Context.BIND_AUTO_CREATE)
        assertTrue(AppHarness.await({ binder != null }, 5000))
        return binder!!
    }

    @Test
    fun invokeActionRepliesTheCoresAnswer() {
        val app = AppHarness.launch()
        app.call("init", null)
        // The reply is JSON that echoes the request's id and method, with code 0 and the core's
        // answer as a string in data.
        val reply = app.call("invokeAction", """{"id":"7","method":"getTotalTraffic"}""") as String
        val answer = JsonParser.parseString(reply).asJsonObject
        assertEquals("7", answer["id"].asString)
        assertEquals(0, answer["code"].asInt)
        assertEquals("getTotalTraffic", answer["method"].asString)
        assertTrue(answer["data"].asString.startsWith("{\"up\":"))
    }

    @Test
    fun coreEventsReachDartInChunksUnderOneId() {
        val app = AppHarness.launch()
        // Within one process the bound binder is the RemoteBinder object itself, so emit can be
        // called on it directly.
        val remote = bind(app.app, RemoteService::class.java) as RemoteBinder
        CoreBridge.getEngine().start()
        // A long event crosses in several chunks; the run job registered its listener on connect.
        val event = "{\"type\":\"log\",\"payload\":\"" + "é".repeat(70_000) + "\"}"
        val received = { app.toDart.filter { it.startsWith("com.mivario.clash/service event ") } }
        assertTrue(AppHarness.await({
            // Emits again on each poll until something arrives, since the listener may not be
            // registered yet when polling starts.
            if (received().isEmpty()) remote.emit(event)
            received().isNotEmpty()
        }, 10_000))
        assertEquals("com.mivario.clash/service event $event", received()[0])
    }

    @Test
    fun legPreparesCommitsAndAbortsOverTheBinder() {
        AppHarness.services()
        val acks = Acks()
        val main = Binder()
        CoreBridge.getEngine().start()
        assertEquals(AckState.Accepted, onMain { CoreBridge.startVpn("a-1", VpnOptions(false), main, acks) })
        // A second leg while a-1 is open gets Busy.
        assertEquals(AckState.Busy, onMain { CoreBridge.startVpn("a-2", VpnOptions(false), main, acks) })
        // Prepare success reaches Acks through reportAttemptFailure, with outcome Success and
        // reason ready.
        assertTrue(AppHarness.await({ "prepare a-1 Success ready" in acks.seen }, 10_000))
        assertEquals(AckState.Stale, onMain { CoreBridge.tryStop("a-2") })
        // tryStop with the open leg's id commits it, as the settle line with reason committed
        // shows.
        assertEquals(AckState.Accepted, onMain { CoreBridge.tryStop("a-1") })
        assertTrue(AppHarness.await({ "settle a-1 true Success committed" in acks.seen }, 10_000))
        // Once committed, measureDelay returns an OkValue with a positive runTime.
        val runTime = (onMain { CoreBridge.measureDelay() } as OkValue).runTime
        assertTrue(runTime > 0)

        // tryStart with a reason aborts the committed leg, and the settle line carries false and
        // that reason.
        assertEquals(AckState.Accepted, onMain { CoreBridge.tryStart("a-1", "user-stop") })
        assertTrue(AppHarness.await({ "settle a-1 false Success user-stop" in acks.seen }, 10_000))
        // After the abort the run time reads 0 and the binding is gone, and a new leg is accepted
        // again.
        assertEquals(OkValue(0L), onMain { CoreBridge.measureDelay() })
        assertEquals(null, ParamsHolder.binding)
        assertEquals(AckState.Accepted, onMain { CoreBridge.startVpn("a-3", VpnOptions(false), main, acks) })
    }

    @Test
    fun legNotCommittedWithinTenSecondsIsAborted() {
        AppHarness.services()
        val acks = Acks()
        CoreBridge.getEngine().start()
        assertEquals(AckState.Accepted, onMain { CoreBridge.startVpn("t-1", VpnOptions(false), Binder(), acks) })
        assertTrue(AppHarness.await({ "prepare t-1 Success ready" in acks.seen }, 10_000))
        // Advancing the main looper ten seconds fires the leg's expiry, which aborts it with
        // reason ttl-expired.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertTrue(AppHarness.await({ "settle t-1 false Success ttl-expired" in acks.seen }, 10_000))
        // The expired leg is no longer current, so stopping it is Stale.
        assertEquals(AckState.Stale, onMain { CoreBridge.tryStop("t-1") })
    }

    @Test
    fun legacyStopEndsTheRunAndItsBinding() {
        AppHarness.services()
        val acks = Acks()
        CoreBridge.getEngine().start()
        onMain { CoreBridge.startVpn("l-1", VpnOptions(false), Binder(), acks) }
        assertTrue(AppHarness.await({ acks.seen.isNotEmpty() }, 10_000))
        onMain { CoreBridge.tryStop("l-1") }
        // Two reports: the prepare reply and the settle after the commit.
        assertTrue(AppHarness.await({ acks.seen.size == 2 }, 10_000))
        val runTime = ParamsHolder.commitTime
        // getTrafficBytes answers with the commit time the leg recorded.
        assertEquals(runTime, onMain { CoreBridge.getTrafficBytes() })
        // After that call the run time reads 0 and no binding remains.
        assertEquals(OkValue(0L), onMain { CoreBridge.measureDelay() })
        assertEquals(null, ParamsHolder.binding)
    }

    @Test
    fun legsRebindOnlyWhenVpnOptionsEnableChanges() {
        val app = AppHarness.services()
        // enable true binds VpnService; a second call with the same enable keeps the same binding
        // object.
        LegCoordinator.ensureBinding(VpnOptions(true))
        val vpn = ParamsHolder.binding!!
        assertEquals(ComponentName(app.app, VpnService::class.java), ParamsHolder.boundIntent!!.component)
        // The binding is a deferred pair whose first element is non-null once connected.
        assertTrue(onMain { vpn.await().first } != null)
        LegCoordinator.ensureBinding(VpnOptions(true))
        assertSame(vpn, ParamsHolder.binding)

        // Counted beforehand, so exactly one more unbind shows the VpnService connection was
        // dropped when enable changed to false.
        val unbound = shadowOf(app.app).unboundServiceConnections.size
        LegCoordinator.ensureBinding(VpnOptions(false))
        assertNotSame(vpn, ParamsHolder.binding)
        assertEquals(ComponentName(app.app, CommonService::class.java), ParamsHolder.boundIntent!!.component)
        assertTrue(onMain { ParamsHolder.binding!!.await().first } != null)
        // Idles the main looper so any unbind posted to it has run before counting.
        ShadowLooper.idleMainLooper()
        assertEquals(unbound + 1, shadowOf(app.app).unboundServiceConnections.size)
    }

    @Test
    fun bindingReportsConnectAndLossAndUnbindsOnStop() {
        val app = AppHarness.services()
        val lost = CopyOnWriteArrayList<String>()
        // The owner is a function reference, as the app's owners are.
        fun onLost(reason: String) {
            lost += reason
        }
        // The second argument is called with the reason when the connection is lost.
        val proxy = ProxyController(Intent(app.app, CommonService::class.java), ::onLost, {})
        proxy.start()
        assertTrue(AppHarness.await({ proxy.state.value?.first != null }, 5000))
        // A connected state pairs the binder with an empty reason.
        assertEquals("", proxy.state.value!!.second)

        val connection = shadowOf(app.app).boundServiceConnections.last()
        // Drops the connection as the system would when the service goes away.
        connection.onServiceDisconnected(ComponentName(app.app, CommonService::class.java))
        assertTrue(AppHarness.await({ lost.isNotEmpty() }, 5000))
        assertEquals(listOf("Service disconnected"), lost)
        // Loss clears the binder but keeps the reason in state.
        assertEquals(null to "Service disconnected", proxy.state.value)

        proxy.stop()
        // stop sets state to null at once, and its connection shows up among the unbound ones
        // after idling.
        assertEquals(null, proxy.state.value)
        ShadowLooper.idleMainLooper()
        assertTrue(connection in shadowOf(app.app).unboundServiceConnections)
    }

    @Test
    fun destroyCancelsTheServiceScope() {
        val service = Robolectric.buildService(RemoteService::class.java).create()
        // The service is itself a CoroutineScope, and destroy must cancel jobs launched in it.
        val job = service.get().launch { awaitCancellation() }
        service.destroy()
        assertTrue(job.isCancelled)
    }

}
