/*
 * Collects names and, for each, creates the host service's notification channel under the fixed
 * CHANNEL_ID with low importance.
 */
package app.common

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import app.service2.NotificationHost
import app.service2.StartLimit
import kotlinx.coroutines.flow.FlowCollector

/** Kind 6: makes the notification channel of host's service under each name it is given. */
class StartAction(private val host: StartLimit, private val kind: Int) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Creating a channel whose id already exists updates its name, so each later value renames
        // the same channel instead of adding one.
        val channel = NotificationChannel(NotificationHost.CHANNEL_ID, value, NotificationManager.IMPORTANCE_LOW)
        (host.service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }
}
