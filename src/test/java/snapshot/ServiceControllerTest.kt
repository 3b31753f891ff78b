/*
 * Tests drive ServiceController through method-channel calls from Dart, through broadcasts to the
 * app's receiver, and through direct calls into its internals run on the app's main coroutine
 * scope. reset puts the controller's process-wide fields back before each test, and started
 * replays Dart's start sequence so later calls meet a running service. The start tests check three
 * things: the start reply (the run time, or 0 when consent, the remote or the 45 s cap ends the
 * start), the serviceState stage, and the vpnStartDiag messages recorded in toDart. The protocol
 * tests mint an attempt under the controller's mutex, then abandon, settle or lose the remote, and
 * check currentAttempt, pendingHolder with its SendState, and the attempt's deferreds.
 */
package snapshot

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import app.service.Outcome
import app.service.ParamsHolder
import attempts.PendingAbort
import com.mivario.clash.BroadcastReceiver
import com.mivario.clash.TempActivity
import com.mivario.clash.models.SharedState
import com.mivario.clash.service.models.NotificationParams
import com.mivario.clash.service.models.VpnOptions
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import service.AppHolder
import service.ServiceAction
import service.ServiceEvent
import testing.AppHarness
import util.AppUtils
import java.util.concurrent.TimeUnit

/** The service state and the start-attempt protocol of ServiceController, driven as Dart and Android drive it. */
@RunWith(RobolectricTestRunner::class)
class ServiceControllerTest {
    private val sc = ServiceController
    /**
     * Tests that only call ServiceController directly never set this, so diag can be used only
     * after AppHarness.launch.
     */
    private lateinit var app: AppHarness

    @Before
    fun reset() {
        // ServiceController is a process-wide object, so each test starts from a fresh process's state.
        sc.currentAttempt = null
        sc.pendingHolder = null
        sc.stopSlot = null
        // With the flag false, the next getRunTime syncs with the remote first; the mint tests set
        // it true themselves.
        sc.firstSyncDone = false
        sc.lastRunTime = 0L
        sc.serviceState.value = Stage.STOP
        sc.sharedState = SharedState()
        sc.pluginHost = null
        sc.diagnosticSink = null
    }

    /**
     * With enable true, start goes through VPN consent, as refusedConsentRepliesZero needs. The
     * profile name, stop text and statistics flag come back as NotificationParams("p", "Stop",
     * true) after syncState.
     */
    private fun state(enable: Boolean = false) =
        """{"vpnOptions":{"enable":$enable},"currentProfileName":"p","stopText":"Stop","onlyStatisticsProxy":true,"stopTip":"tip"}"""

    /**
     * Runs block on AppHolder's scope and pumps the main looper until it finishes, failing after
     * 20 s. The cast is unchecked because out is held as T? until the block sets it.
     */
    private fun <T> onMain(block: suspend () -> T): T {
        var done = false
        var out: T? = null
        AppHolder.instance.launch {
            out = block()
            done = true
        }
        assertTrue(AppHarness.await({ done }, 20_000))
        @Suppress("UNCHECKED_CAST")
        return out as T
    }

    /**
     * planStart must decide on Mint here, or the cast throws; the slot is the newly minted attempt
     * that becomes currentAttempt.
     */
    private fun mint(): Attempt = (onMain { sc.mutex.withLock { sc.planStart() } } as Mint).slot

    private fun started(): Long {
        app = AppHarness.launch()
        // With the notification permission granted up front, start need not wait on it, unlike
        // startGivesUpAfterTheCap.
        shadowOf(app.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // As Dart starts: init, the run time (the first sync binds the remote), the state, then the user's start.
        app.call("init", null)
        app.call("getRunTime", null)
        app.call("syncState", state())
        // The start reply is the run time as a Long, and 0 when the start fails.
        return app.call("start", null) as Long
    }

    /**
     * Matches any recorded call to Dart that carries a vpnStartDiag message containing text.
     */
    private fun diag(text: String) = app.toDart.any { it.contains("vpnStartDiag") && it.contains(text) }

    @Test
    fun startRepliesRunTimeAndDiagnosticsReachDart() {
        val runTime = started()
        assertTrue(runTime > 0)
        assertEquals(Stage.START, sc.serviceState.value)
        assertEquals(runTime, app.call("getRunTime", null))
        // The mint stage and the start serial must both have been reported to Dart during this
        // start.
        assertTrue(diag("stage=start:mint") && diag("startSerial="))
        assertEquals(true, app.call("stop", null))
    }

    @Test
    fun diagnosticsNeverThrow() {
        // The sink throws, so the test passes only if emitStartDiag keeps the exception from
        // escaping.
        sc.diagnosticSink = { _, _ -> throw IllegalStateException("sink") }
        sc.emitStartDiag("x")
        sc.diagnosticSink = null
    }

    @Test
    fun refusedConsentRepliesZero() {
        app = AppHarness.launch()
        app.call("syncState", state(enable = true))
        sc.pluginHost = null
        // A non-null prepare Intent means consent is still needed and never comes, so start
        // replies 0 and leaves no attempt behind.
        ShadowVpnService.setPrepareResult(Intent())
        assertEquals(0L, app.call("start", null))
        assertTrue(diag("consent-refused"))
        assertNull(sc.currentAttempt)
        assertEquals(Stage.STOP, sc.serviceState.value)
    }

    @Test
    fun startGivesUpAfterTheCap() {
        app = AppHarness.launch()
        app.call("syncState", state())
        val reply = AppHarness.Reply()
        // The notification permission is never answered, so only the 45 s cap ends the start.
        app.dart.callFromDart(AppHarness.SERVICE_CHANNEL, "start", null, reply)
        // Waiting for the attempt first ensures that the cap's timer is on the main looper before
        // its clock jumps.
        assertTrue(AppHarness.await({ sc.currentAttempt != null }, 5_000))
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS)
        assertTrue(AppHarness.await({ reply.done }, 5_000))
        assertEquals(0L, reply.value)
        assertTrue(diag("start:timeout") && diag("reason=cap"))
        assertEquals(Stage.STOP, sc.serviceState.value)
    }

    @Test
    fun remoteRefusalRepliesZero() {
        app = AppHarness.launch()
        app.call("getRunTime", null)
        app.call("syncState", state())
        sc.pluginHost = null
        // Another leg holds the remote, so this start's prepare is answered Busy.
        onMain { CoreBridge.startVpn("other-1", VpnOptions(false), sc.ackBinder, sc.ackInterface) }
        assertEquals(0L, app.call("start", null))
        assertTrue(diag("prepare-admission-Busy"))
        // Starting other-1 lets its leg settle, and the test waits for that settle report to reach
        // Dart.
        onMain { CoreBridge.tryStart("other-1", "test") }
        assertTrue(AppHarness.await({ app.toDart.any { it.contains("other-1") && it.contains("leg=settle") } }, 15_000))
    }

    @Test
    fun stopRepliesTrueOnceStopped() {
        started()
        assertEquals(true, app.call("stop", null))
        assertEquals(Stage.STOP, sc.serviceState.value)
        // Once stopped, the run time reads 0 again.
        assertEquals(0L, app.call("getRunTime", null))
    }

    @Test
    fun getRunTimeFirstSyncsWithTheRemote() {
        app = AppHarness.launch()
        // The remote runs a service that this process did not start: it is adopted, then stopped the legacy way.
        ParamsHolder.timestamp = 1234L
        assertEquals(1234L, app.call("getRunTime", null))
        assertEquals(Stage.START, sc.serviceState.value)
        assertEquals(true, app.call("stop", null))
        assertEquals(0L, app.call("getRunTime", null))
    }

    @Test
    fun toggleFromOutsideAsksDartOrOpensTheApp() {
        app = AppHarness.launch()
        val toggle = AppUtils.actionIntent(ServiceAction.TOGGLE)
        // With the engine attached, the toggle turns into a start call sent to Dart.
        Robolectric.buildActivity(TempActivity::class.java, toggle).setup()
        assertTrue(AppHarness.await({ app.toDart.contains("${AppHarness.SERVICE_CHANNEL} start null") }, 5_000))
        // Without a plugin host there is no Dart to ask, so the toggle opens an activity instead.
        sc.pluginHost = null
        val headless = Robolectric.buildActivity(TempActivity::class.java, toggle).setup().get()
        assertTrue(AppHarness.await({ shadowOf(headless).nextStartedActivity != null }, 5_000))
    }

    @Test
    fun serviceEventsAskDartToStopAndStart() {
        val runTime = started()
        // Clearing the record means only the calls made by these broadcasts are matched.
        app.toDart.clear()
        // The services send these to the receiver by name.
        val receiver = ComponentName(app.app, BroadcastReceiver::class.java)
        app.app.sendBroadcast(Intent(AppUtils.actionName(ServiceEvent.SERVICE_DESTROYED)).setComponent(receiver))
        assertTrue(AppHarness.await({ app.toDart.contains("${AppHarness.SERVICE_CHANNEL} stop null") }, 5_000))
        // The run ends only through Dart's stop.
        assertEquals(runTime, app.call("getRunTime", null))
        assertEquals(true, app.call("stop", null))
        assertEquals(0L, app.call("getRunTime", null))
        // A created service asks Dart to start, but only from STOP.
        app.app.sendBroadcast(Intent(AppUtils.actionName(ServiceEvent.SERVICE_CREATED)).setComponent(receiver))
        assertTrue(AppHarness.await({ app.toDart.contains("${AppHarness.SERVICE_CHANNEL} start null") }, 5_000))
    }

    @Test
    fun initResendsParkedAbortAndShutdownStopsTheEngine() {
        app = AppHarness.launch()
        // The attempt is set up as dispatched, with prepare returned and already Stopping, so init
        // has an abort to resend for it.
        val attempt = Attempt("gone-1", 1L).apply {
            dispatched = true
            prepareReturned = true
            phase = AttemptStatus.Stopping
        }
        sc.pendingHolder = PendingAbort(attempt)
        assertEquals(true, app.call("init", null))
        // The remote no longer knows the attempt: its abort is answered Stale, which releases it.
        assertTrue(AppHarness.await({ sc.pendingHolder == null }, 5_000))
        // Releasing the parked attempt completes its stopped deferred.
        assertTrue(attempt.stopped.isCompleted)
        assertEquals(true, app.call("shutdown", null))
    }

    @Test
    fun syncStatePushesNotificationParams() {
        app = AppHarness.launch()
        ParamsHolder.notificationParams.value = null
        app.call("getRunTime", null)
        // A successful syncState replies with an empty string.
        assertEquals("", app.call("syncState", state()))
        assertEquals(NotificationParams("p", "Stop", true), ParamsHolder.notificationParams.value)
    }

    @Test
    fun abandonBeforeDispatchReleasesLocally() {
        // The flag is set directly, so planStart runs with no remote sync in this test.
        sc.firstSyncDone = true
        val attempt = mint()
        onMain { sc.abandon(attempt, "test") }
        // An attempt that was never dispatched is released on the spot: its result is 0, its job
        // is cancelled and nothing is parked.
        assertEquals(0L, onMain { attempt.result.await() })
        assertTrue(attempt.job!!.isCancelled)
        assertNull(sc.currentAttempt)
        assertNull(sc.pendingHolder)
        assertEquals(Stage.STOP, sc.serviceState.value)
    }

    @Test
    fun abandonDuringPrepareAbortsOncePrepareReturns() {
        app = AppHarness.launch()
        sc.firstSyncDone = true
        val attempt = mint()
        // Once dispatched, the attempt's prepare is in flight, so abandon cannot release it
        // locally.
        attempt.dispatched = true
        onMain { sc.abandon(attempt, "test") }
        // The attempt stays PENDING with an abort parked as Need until its prepare returns.
        assertEquals(AttemptStatus.Stopping, attempt.phase)
        assertEquals(Stage.PENDING, sc.serviceState.value)
        assertEquals(SendState.Need, sc.pendingHolder!!.state)
        // When prepare returns, the parked abort is sent, and its answer releases the holder and
        // brings the stage to STOP.
        onMain { ServiceController.dispatchPrepare(attempt, VpnOptions(false)) }
        assertTrue(AppHarness.await({ sc.pendingHolder == null }, 10_000))
        assertEquals(Stage.STOP, sc.serviceState.value)
    }

    @Test
    fun staleTerminalsChangeNothing() {
        sc.firstSyncDone = true
        val attempt = mint()
        onMain {
            // Both terminals name "other", not the minted attempt, so they must be ignored.
            ServiceController.reportPrepareTerminal("other", Outcome.Success.ordinal, "")
            ServiceController.settleAttempt("other", true, Outcome.Success.ordinal, "", 5L)
        }
        assertEquals(AttemptStatus.Pending, attempt.phase)
        assertNull(attempt.committedEpoch)
        assertEquals(Stage.PENDING, sc.serviceState.value)
        // Abandoning the attempt releases it, leaving the controller idle.
        onMain { sc.abandon(attempt, "test") }
    }

    @Test
    fun committedSettleEndsTheStartWait() {
        sc.firstSyncDone = true
        val attempt = mint()
        // A committed settle with run time 5 completes the start wait with 5 and moves the stage
        // to START.
        onMain { ServiceController.settleAttempt(attempt.attemptId, true, Outcome.Success.ordinal, "", 5L) }
        assertEquals(5L, attempt.result.getCompleted())
        assertEquals(Stage.START, sc.serviceState.value)
    }

    @Test
    fun remoteLostParksDispatchedAttemptUntilItsSettle() {
        sc.firstSyncDone = true
        val attempt = mint()
        attempt.dispatched = true
        // Losing the remote moves the dispatched attempt from currentAttempt into pendingHolder.
        // It also clears firstSyncDone, so the next call syncs again.
        onMain { sc.onRemoteLost("test") }
        assertNull(sc.currentAttempt)
        assertSame(attempt, sc.pendingHolder!!.attempt)
        assertEquals(SendState.Need, sc.pendingHolder!!.state)
        assertEquals(Stage.STOP, sc.serviceState.value)
        assertFalse(sc.firstSyncDone)
        // A settle with committed false for the parked attempt releases it and completes stopped.
        onMain { ServiceController.settleAttempt(attempt.attemptId, false, Outcome.Success.ordinal, "", 0L) }
        assertNull(sc.pendingHolder)
        assertTrue(attempt.stopped.isCompleted)
    }

    @Test
    fun stopJoinsALegacyStopInFlight() {
        val slot = CompletableDeferred<Unit>()
        // A legacy stop is already in flight while the stage is PENDING, so stop must return that
        // same deferred instead of starting another.
        sc.stopSlot = slot
        sc.serviceState.value = Stage.PENDING
        assertSame(slot, onMain { sc.stop() })
    }
}
