/*
 * Serves a Flutter method channel, answering each call from its own coroutine. Package scans and
 * label lookups run on the IO dispatcher, service-state calls go through ServiceController, and
 * snapshot calls go through scanBridge. It also handles consent for ServiceController. A request
 * either completes its CompletionCallback at once or stores it in pending under a fixed request
 * code and shows the system UI from the attached activity. The matching onActivityResult or
 * onRequestPermissionsResult then completes it. A cancel completes a waiter with false only while
 * that waiter is still the pending one.
 */
package app.bridge

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import com.google.gson.Gson
import com.mivario.clash.models.Package
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import scan.ScanStats
import snapshot.CompletionCallback
import snapshot.ReclaimStatusQuery
import snapshot.ServiceController

/**
 * Channel "com.mivario.clash/notification": installed packages and labels, the service state and
 * the snapshot bridge calls. Also ServiceController's permission plugin: the notification and VPN
 * consent of a start, each request completing its waiter with a Boolean.
 */
class NotificationPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
    PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {
    /**
     * SupervisorJob keeps one call's failure from cancelling the scope, so later calls can still
     * launch here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Only scanPackages takes this lock, so concurrent scanPackages calls run one after another.
     */
    private val mutex = Mutex()
    private lateinit var channel: MethodChannel
    /**
     * The application context, set in onAttachedToEngine before the handler is registered, so it
     * outlives any activity.
     */
    private lateinit var context: Context
    /**
     * Null while no activity is attached; a consent request then completes with false at once.
     */
    private var activity: Activity? = null
    // The open consent requests by request code.
    private val pending = HashMap<Int, Pair<CompletionCallback, ConsentLaunch>>()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.mivario.clash/notification")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // Without these listeners, complete is never reached and a waiter stays in pending.
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val method = call.method
        // onMethodCall returns at once; the coroutine answers the Result later on the main
        // dispatcher.
        scope.launch {
            // The casts of KeyFetchSuspend and ReclaimStatusQuery to suspend () -> Map are
            // unchecked; the suppression covers the whole when.
            @Suppress("UNCHECKED_CAST")
            when (method) {
                "scanPackages" -> scanPackage(method, { Gson().toJson(scanPackages(this@NotificationPlugin)) }, result)
                "loadLabels" -> scanPackage(method, { loadLabels(this@NotificationPlugin) }, result)
                "queryPackageLabel" -> scanPackage(call.argument<String>("packageName") ?: "", { queryPackageLabel(call) }, result)
                "refreshState" -> result.success(refreshServiceState(this@NotificationPlugin))
                "syncState" -> result.success(syncServiceState(this@NotificationPlugin))
                "wrap" -> scanBridge(method, KeyFetchSuspend(call, null) as suspend () -> Map<String, Any?>, result)
                "startAttempt" -> scanBridge(method, { startAttempt(call) }, result)
                "releaseAttempt" -> scanBridge(method, { releaseAttempt(call) }, result)
                "accountState" -> scanBridge(method, { accountState(call) }, result)
                "finishAttempt" -> scanBridge(method, { finishAttempt(call) }, result)
                "recover" -> scanBridge(method, `ReclaimStatusQuery`(4) as suspend () -> Map<String, Any?>, result)
                "advanceEpoch" -> scanBridge(method, `ReclaimStatusQuery`(3) as suspend () -> Map<String, Any?>, result)
                else -> result.notImplemented()
            }
        }
    }

    /** The service state's name; with [sync] true, after syncing it with the remote side. */
    suspend fun processState(sync: Boolean?): String {
        // Only an explicit true syncs first; false and null both read the current state as it is.
        if (sync == true) {
            ServiceController.syncFirstStart()
        }
        return ServiceController.serviceState.value.name
    }

    /**
     * refreshState reads without syncing, syncState syncs first; both return the state's enum name
     * typed as Any.
     */
    suspend fun refreshState(): Any = processState(false)

    suspend fun syncState(): Any = processState(true)

    /** Granted at once when held (or before Android 13); else asks the user. */
    fun requestNotificationPermission(waiter: CompletionCallback, serial: Long) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices are
        // granted at once.
        if (Build.VERSION.SDK_INT < 33 ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        ) {
            waiter.invoke(true)
        } else {
            // Stored under NOTIFICATION_REQUEST; onRequestPermissionsResult completes it.
            consent(NOTIFICATION_REQUEST, waiter, serial, null) {
                it.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_REQUEST)
            }
        }
    }

    /**
     * Completes the waiter with false only if it is still the pending notification request;
     * otherwise does nothing.
     */
    fun cancelNotificationPermission(waiter: CompletionCallback) = cancel(NOTIFICATION_REQUEST, waiter)

    /** Only VPN mode needs consent, and only while VpnService.prepare asks for it. */
    fun requestVpnPermission(waiter: CompletionCallback, serial: Long, enable: Boolean) {
        // With enable false no VPN is prepared, so consent is granted at once. VpnService.prepare
        // returns null when the app already holds VPN consent.
        val intent = if (enable) VpnService.prepare(context) else null
        if (intent == null) {
            waiter.invoke(true)
        } else {
            // The consent activity's component name goes into the launch record for diagnostics;
            // onActivityResult under VPN_REQUEST completes it.
            consent(VPN_REQUEST, waiter, serial, intent.component?.flattenToShortString()) {
                it.startActivityForResult(intent, VPN_REQUEST)
            }
        }
    }

    fun cancelVpnPermission(waiter: CompletionCallback) = cancel(VPN_REQUEST, waiter)

    /**
     * Records the waiter under code, then shows the UI. A second request under the same code
     * replaces the earlier entry, so only the newer waiter can then be completed or cancelled.
     */
    private fun consent(code: Int, waiter: CompletionCallback, serial: Long, component: String?, show: (Activity) -> Unit) {
        // A local copy lets the null check smart-cast, because onDetachedFromActivity can null the
        // property.
        val activity = activity
        if (activity == null) {
            waiter.invoke(false)
            return
        }
        // Window focus stands for the activity being in front when the consent UI opens.
        val launch = ConsentLaunch(serial, System.currentTimeMillis(), component, activity.hasWindowFocus())
        // Stored before the UI is shown, so the entry exists by the time its result callback runs.
        pending[code] = waiter to launch
        ServiceController.emitStartDiag("consent:launch", mapOf("requestCode" to code, "launch" to launch.toString()), serial)
        show(activity)
    }

    private fun cancel(code: Int, waiter: CompletionCallback) {
        // An identity check, so a cancel for a waiter that was already completed or replaced
        // leaves the current entry alone.
        if (pending[code]?.first === waiter) {
            pending.remove(code)
            waiter.invoke(false)
        }
    }

    private fun complete(code: Int, granted: Boolean) {
        // A result with no pending entry, because it was already completed or cancelled, is
        // ignored.
        val (waiter, launch) = pending.remove(code) ?: return
        // Elapsed milliseconds since launch: launched at 1000 with the result at 4500 gives
        // waitedMs 3500.
        val waited = System.currentTimeMillis() - launch.launchedAtMs
        ServiceController.emitStartDiag("consent:result", mapOf("requestCode" to code, "granted" to granted, "waitedMs" to waited), launch.serial)
        waiter.invoke(granted)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returning false lets other listeners handle request codes that are not this plugin's.
        if (requestCode != VPN_REQUEST) return false
        // Only RESULT_OK counts as granted; a dismissed VPN dialog gives false.
        complete(requestCode, resultCode == Activity.RESULT_OK)
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        if (requestCode != NOTIFICATION_REQUEST) return false
        // An empty grantResults makes firstOrNull null, so an interrupted request counts as
        // denied.
        complete(requestCode, grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
        return true
    }

    /** Each installed package through PackageScanLambda kind 0, label fallbacks counted in [stats]. */
    private fun installedPackages(stats: ScanStats): List<Package> {
        val pm = context.packageManager
        val toPackage = PackageScanLambda(this, pm, stats, 0)
        // GET_PERMISSIONS makes each PackageInfo carry its requested permissions. stats.scanned is
        // set from the finished list and then logged.
        return pm.getInstalledPackages(PackageManager.GET_PERMISSIONS).map { toPackage.invoke(it) as Package }.also {
            stats.scanned = it.size
            stats.logSummary()
        }
    }

    /**
     * Both scans run on the IO dispatcher, but only scanPackages takes mutex, so a loadLabels scan
     * can overlap a scanPackages scan.
     */
    companion object {
        /**
         * The two codes differ, so each result listener picks out only its own request.
         */
        private const val VPN_REQUEST = 1001
        private const val NOTIFICATION_REQUEST = 1002

        /** The installed packages, one scan at a time. */
        @JvmStatic
        suspend fun scanPackages(plugin: NotificationPlugin): List<Package> =
            plugin.mutex.withLock { withContext(Dispatchers.IO) { plugin.installedPackages(ScanStats()) } }

        /** Each installed package's label by package name. */
        @JvmStatic
        suspend fun loadLabels(plugin: NotificationPlugin): Map<String, String> =
            withContext(Dispatchers.IO) { plugin.installedPackages(ScanStats()).associate { it.packageName to it.label } }
    }
}
