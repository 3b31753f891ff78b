/*
 * Extends StartLimit with the hook that posts new notification content.
 */
package app.service2

import android.app.Service

/** A service that shows the foreground notification of ForegroundNotifier. */
interface NotificationHost : StartLimit {
    /**
     * Narrows StartLimit's Context to a Service, which ServiceRun needs for startForeground and
     * stopSelf.
     */
    override val service: Service

    fun updateNotification(content: NotificationContent)

    companion object {
        /** The notification channel, kept by ServiceStarter. */
        const val CHANNEL_ID = "service"
    }
}
