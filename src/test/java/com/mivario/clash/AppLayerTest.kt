/*
 * Covers the app side in Robolectric: the activity's engine registering ClashServicePlugin,
 * TilePlugin and NotificationPlugin and releasing them on destroy, the service channel starting
 * and stopping the service, package scanning and labels, the notification channel's status maps,
 * VPN and notification permission waiters, the quick settings tile following
 * ServiceController.serviceState, and TempActivity forwarding its action. Calls go through
 * AppHarness, which delivers a method call on a channel and returns the reply, whose text is
 * error(notImplemented) for unhandled methods. Calls the app makes to Dart are recorded in toDart
 * as channel, method and argument.
 */
package com.mivario.clash

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.service.quicksettings.Tile
import app.bridge.ClashServicePlugin
import app.bridge.NotificationPlugin
import app.bridge.TilePlugin
import app.bridge.scanPackage
import com.google.gson.Gson
import com.mivario.clash.models.Package
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import service.AppHolder
import service.Components
import service.ServiceAction
import snapshot.CompletionCallback
import snapshot.CoreBridge
import snapshot.Stage
import snapshot.ServiceController
import testing.AppHarness
import util.AppUtils

@RunWith(RobolectricTestRunner::class)
class AppLayerTest {
    /**
     * Calls without a channel name go to the service channel, as the service tests below use them.
     */
    private val notification = "com.mivario.clash/notification"
    private val tile = "com.mivario.clash/tile"

    @Test
    fun startRegistersPluginsAndDestroyReleasesThem() {
        val h = AppHarness.launch()
        assertSame(h.app, AppHolder.application)
        val engine = h.activity.flutterEngine
        // The engine is held as ServiceController.pluginHost while the activity lives; destroy
        // clears it.
        assertSame(engine, ServiceController.pluginHost)
        assertNotNull(engine.plugins.get(ClashServicePlugin::class.java))
        assertNotNull(engine.plugins.get(TilePlugin::class.java))
        assertNotNull(engine.plugins.get(NotificationPlugin::class.java))
        assertEquals(true, h.call("init", null))
        assertNotNull(CoreBridge.engineRef)
        // The tile channel takes calls but never answers them.
        val unanswered = AppHarness.Reply()
        h.dart.callFromDart(tile, "any", null, unanswered)
        ShadowLooper.idleMainLooper()
        assertFalse(unanswered.done)

        // After destroy every channel answers notImplemented, and the diagnostic sink is cleared
        // along with the host.
        h.controller.destroy()
        assertNull(ServiceController.pluginHost)
        assertNull(ServiceController.diagnosticSink)
        assertEquals("error(notImplemented)", h.call("getRunTime", null).toString())
        assertEquals("error(notImplemented)", h.call(tile, "any", null).toString())
        assertEquals("error(notImplemented)", h.call(notification, "syncState", null).toString())
    }

    @Test
    fun serviceChannelStartsAndStopsTheService() {
        val h = AppHarness.launch()
        shadowOf(h.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, h.call("init", null))
        // Proxy-only mode: no VPN consent and no tun.
        assertEquals("", h.call("syncState", """{"vpnOptions":{"enable":false},"currentProfileName":"p","stopText":"Stop"}"""))
        assertEquals(0L, h.call("getRunTime", null))
        // start answers with the run time, the same value getRunTime then reports, and stop brings
        // it back to 0.
        val runTime = h.call("start", null) as Long
        assertTrue(runTime > 0)
        assertEquals(runTime, h.call("getRunTime", null))
        // Starting also sends a vpnStartDiag call to Dart.
        assertTrue(h.toDart.any { it.startsWith("com.mivario.clash/service vpnStartDiag") })
        assertTrue((h.call("invokeAction", """{"id":"1","method":"getTotalTraffic"}""") as String).contains("\"code\":0"))
        assertEquals(true, h.call("stop", null))
        assertEquals(0L, h.call("getRunTime", null))
        assertEquals("error(notImplemented)", h.call("unknown", null).toString())
        assertEquals(true, h.call("shutdown", null))
    }

    @Test
    fun lostEngineReachesServiceController() {
        val h = AppHarness.launch()
        h.call("init", null)
        // Marks the service as started so that losing the engine has a state to drop.
        ServiceController.serviceState.value = Stage.START
        // engineRef is the engine-loss callback; invoking it with a reason moves the state to STOP
        // and clears firstSyncDone.
        CoreBridge.engineRef!!.invoke("binder died")
        AppHarness.await({ ServiceController.serviceState.value == Stage.STOP }, 5_000)
        assertEquals(Stage.STOP, ServiceController.serviceState.value)
        assertFalse(ServiceController.firstSyncDone)
    }

    @Test
    fun packagesAndLabelsFallBackToThePackageName() {
        // One system app that requests INTERNET, and one user app with a blank label and no
        // permissions.
        install("com.example.named", "Named", ApplicationInfo.FLAG_SYSTEM, Manifest.permission.INTERNET)
        install("com.example.blank", "  ", 0)
        val h = AppHarness.launch()
        // Cleared so the counts below see only this scan's log lines.
        ShadowLog.clear()
        val packages = Gson().fromJson(h.call(notification, "scanPackages", null) as String, Array<Package>::class.java)
            .associateBy { it.packageName }
        // Fields follow what install set: name, label, FLAG_SYSTEM, INTERNET requested and
        // lastUpdateTime.
        assertEquals(Package("com.example.named", "Named", true, true, 42L), packages["com.example.named"])
        // A blank label falls back to the package name and is logged once as a label fallback.
        assertEquals(Package("com.example.blank", "com.example.blank", false, false, 42L), packages["com.example.blank"])
        val logs = ShadowLog.getLogs().map { it.msg }
        assertEquals(1, logs.count { it == "[pkg-scan] label fallback: com.example.blank" })
        assertTrue(logs.any { it.startsWith("[pkg-scan] summary:") && it.endsWith("labelFallback=1 otherFail=0") })

        val labels = h.call(notification, "loadLabels", null) as Map<*, *>
        assertEquals("Named", labels["com.example.named"])
        assertEquals("com.example.blank", labels["com.example.blank"])
        assertEquals("Named", h.call(notification, "queryPackageLabel", mapOf("packageName" to "com.example.named")))
        // A missing packageName gives an empty label instead of an error.
        assertEquals("", h.call(notification, "queryPackageLabel", emptyMap<String, Any>()))
        assertEquals("error(notImplemented)", h.call(notification, "unknown", null).toString())
    }

    @Test
    fun failedScanRepliesOneError() {
        val reply = AppHarness.Reply()
        // A throwing lookup ends in exactly one error reply, prefixed with PACKAGE_SCAN_FAILED and
        // the package name.
        runBlocking { scanPackage("com.example.x", { throw IllegalStateException("unreadable") }, reply) }
        assertEquals(1, reply.count)
        assertTrue(reply.error.startsWith("PACKAGE_SCAN_FAILED: com.example.x failed"))
    }

    @Test
    fun stateAndBridgeCallsAnswerStatusMaps() {
        val h = AppHarness.launch()
        // With no service running, both state calls report STOP.
        assertEquals("STOP", h.call(notification, "refreshState", null))
        assertEquals("STOP", h.call(notification, "syncState", null))
        val bad = mapOf("status" to "transient", "reason" to "bad arguments")
        // wrap without a key answers transient with bad arguments instead of throwing.
        assertEquals(bad, h.call(notification, "wrap", mapOf("snapshotId" to "s")))
        // 32 bytes, all 7, so the check below can see that the array was overwritten.
        val key = ByteArray(32) { 7 }
        val wrapped = h.call(notification, "wrap", mapOf("key" to key, "snapshotId" to "s", "accountEpoch" to 0, "keyAliasVersion" to 1)) as Map<*, *>
        assertEquals("ok", wrapped["status"])
        // wrap zeroes the caller's key array after use.
        assertTrue(key.all { it == 0.toByte() })
        // startAttempt with only a candidateId is rejected.
        assertEquals("rejected", (h.call(notification, "startAttempt", mapOf("candidateId" to "c")) as Map<*, *>)["status"])
        // releaseAttempt with no arguments fails with bad arguments.
        assertEquals(mapOf("status" to "failed", "reason" to "bad arguments"), h.call(notification, "releaseAttempt", emptyMap<String, Any>()))
        assertEquals("ok", (h.call(notification, "accountState", mapOf("accountScope" to "a")) as Map<*, *>)["status"])
    }

    @Test
    fun consentWaitersCompleteOnResultOrCancel() {
        val h = AppHarness.launch()
        val plugin = h.activity.flutterEngine.plugins.get(NotificationPlugin::class.java) as NotificationPlugin
        val activity = shadowOf(h.activity)
        // A non-null prepare intent makes the VPN request ask for consent through an activity
        // result.
        ShadowVpnService.setPrepareResult(Intent("android.net.VpnService"))

        val vpn = CompletableDeferred<Boolean>()
        plugin.requestVpnPermission(CompletionCallback(vpn, 0), 1, true)
        // Returning RESULT_OK for the started consent activity completes the waiter with true.
        activity.receiveResult(activity.peekNextStartedActivityForResult().intent, Activity.RESULT_OK, null)
        assertTrue(vpn.getCompleted())
        val cancelledVpn = CompletableDeferred<Boolean>()
        val vpnWaiter = CompletionCallback(cancelledVpn, 0)
        plugin.requestVpnPermission(vpnWaiter, 2, true)
        // A cancelled waiter is completed with false, not left pending, since getCompleted would
        // throw otherwise.
        plugin.cancelVpnPermission(vpnWaiter)
        assertFalse(cancelledVpn.getCompleted())
        val proxyOnly = CompletableDeferred<Boolean>()
        // When VPN is not needed the waiter completes true without asking.
        plugin.requestVpnPermission(CompletionCallback(proxyOnly, 0), 3, false)
        assertTrue(proxyOnly.getCompleted())

        val denied = CompletableDeferred<Boolean>()
        plugin.requestNotificationPermission(CompletionCallback(denied, 1), 4)
        val asked = activity.lastRequestedPermission
        // A denial completes the notification waiter with false.
        h.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(denied.getCompleted())
        val cancelled = CompletableDeferred<Boolean>()
        val waiter = CompletionCallback(cancelled, 1)
        plugin.requestNotificationPermission(waiter, 5)
        plugin.cancelNotificationPermission(waiter)
        assertFalse(cancelled.getCompleted())
        // Once the permission is held, the request completes true at once without asking.
        shadowOf(h.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val held = CompletableDeferred<Boolean>()
        plugin.requestNotificationPermission(CompletionCallback(held, 1), 6)
        assertTrue(held.getCompleted())
    }

    @Test
    fun tileFollowsServiceStateWhileListening() {
        AppHarness.services()
        ServiceController.serviceState.value = Stage.STOP
        val service = Robolectric.buildService(TileService::class.java).create().get()
        // The tile follows serviceState only between onStartListening and onStopListening; idling
        // the looper lets each update run.
        service.onStartListening()
        ShadowLooper.idleMainLooper()
        assertEquals(Tile.STATE_INACTIVE, service.qsTile.state)
        ServiceController.serviceState.value = Stage.START
        ShadowLooper.idleMainLooper()
        assertEquals(Tile.STATE_ACTIVE, service.qsTile.state)
        service.onStopListening()
        ServiceController.serviceState.value = Stage.STOP
        ShadowLooper.idleMainLooper()
        // After onStopListening the STOP change is not applied, so the tile keeps its last state.
        assertEquals(Tile.STATE_ACTIVE, service.qsTile.state)
    }

    @Test
    fun tempActivityRunsItsActionAndFinishes() {
        // Headless (no engine): a start asks for the app to be opened.
        AppHarness.services()
        // With no engine attached, START cannot reach Dart.
        ServiceController.pluginHost = null
        ServiceController.serviceState.value = Stage.STOP
        val headless = Robolectric.buildActivity(TempActivity::class.java, AppUtils.actionIntent(ServiceAction.START)).create().get()
        assertTrue(AppHarness.await({ headless.isFinishing }, 5_000))
        // The headless start opens the main activity and then finishes.
        assertEquals(Components.mainActivity, shadowOf(headless).nextStartedActivity.component)

        // With the engine attached, the tile's toggle goes to Dart as "start".
        val h = AppHarness.launch()
        val toggle = Robolectric.buildActivity(TempActivity::class.java, AppUtils.actionIntent(ServiceAction.TOGGLE)).create().get()
        assertTrue(AppHarness.await({ toggle.isFinishing && h.toDart.contains("com.mivario.clash/service start null") }, 5_000))
        // Nothing is launched when Dart can take the action.
        assertNull(shadowOf(toggle).nextStartedActivity)
    }

    /**
     * Installs a package into Robolectric's package manager, with lastUpdateTime fixed at 42 to
     * match the expected Package values.
     */
    private fun install(name: String, label: String, flags: Int, vararg permissions: String) {
        val info = PackageInfo().apply {
            packageName = name
            lastUpdateTime = 42L
            requestedPermissions = arrayOf(*permissions)
            applicationInfo = ApplicationInfo().apply {
                packageName = name
                // Set as nonLocalizedLabel, which the label lookup returns as it is, so a blank
                // label reaches the scan.
                nonLocalizedLabel = label
                this.flags = flags
            }
        }
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().packageManager).installPackage(info)
    }
}
