/*
 * Holds the lifecycle that both services share. prepare arms a fresh deferred, starts the core,
 * launches ServiceStarter and ForegroundNotifier on the host's scope and returns what
 * foreground.awaitForeground gives. show completes that deferred with the outcome of
 * startForeground. stop tears down in a fixed order: core, notifier, foreground, then the service.
 */
package app.service2

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.ParcelFileDescriptor
import app.service.ForegroundStarter
import app.service.Reply
import app.service.ReplyOk
import com.mivario.clash.R
import com.mivario.clash.core.Core
import com.mivario.clash.service.models.VpnOptions
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import service.Components
import service.ServiceAction
import service.ServiceEvent
import util.AppUtils

/** What VpnService and CommonService share: the core's run, the foreground notification and the events to the app. */
class ServiceRun(private val host: NotificationHost) {
    private val foreground = ForegroundStarter()

    /**
     * Tells the app's BroadcastReceiver that the service was created or destroyed, by name, as a
     * manifest receiver gets only explicit broadcasts.
     */
    fun send(event: ServiceEvent) {
        host.service.sendBroadcast(Intent(AppUtils.actionName(event)).setClassName(host.service, "com.mivario.clash.BroadcastReceiver"))
    }

    /** Starts the core with the options (tun is null for a proxy-only run) and goes foreground. */
    suspend fun prepare(options: VpnOptions, tun: ParcelFileDescriptor?): Reply {
        // A new deferred per start, because a CompletableDeferred completes only once and the
        // previous run's deferred may already be done.
        foreground.sharedState = CompletableDeferred()
        Core.INSTANCE.start(options, tun)
        // Both run on host.scope, so cancelling that scope in onDestroy ends them.
        host.scope.launch { ServiceStarter(0, host).run() }
        host.scope.launch { ForegroundNotifier(host, 0).run() }
        return foreground.awaitForeground()
    }

    fun commit(): Reply {
        Core.INSTANCE.running = true
        return ReplyOk
    }

    /** Stops the core and the notification's work, leaves the foreground and stops the service. */
    suspend fun stop() {
        Core.INSTANCE.stop()
        // Awaited in place, not launched, so it finishes before the notification is removed.
        ForegroundNotifier(host, 1).run()
        host.service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        host.service.stopSelf()
    }

    /** The host's updateNotification: posts the content as the foreground notification. */
    fun show(content: NotificationContent) {
        val service = host.service
        // Tapping the notification opens the main activity; NEW_TASK is required when the intent
        // is not started from an activity.
        val open = AppUtils.pendingIntent(Intent().setComponent(Components.mainActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        val stop = AppUtils.pendingIntent(AppUtils.actionIntent(ServiceAction.STOP))
        val notification = Notification.Builder(service, NotificationHost.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_logo)
            .setContentTitle(content.title)
            .setContentText(content.content)
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(null, content.stopText, stop).build())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        // runCatching keeps a startForeground exception from escaping; later calls still repost
        // notification 1, but only the first result completes the deferred.
        foreground.sharedState.complete(runCatching { service.startForeground(1, notification) })
    }
}
