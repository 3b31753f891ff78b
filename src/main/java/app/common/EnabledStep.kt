/*
 * Keeps the notification's traffic text current. Each second it takes the latest params, or
 * defaults when none have arrived, and pushes new NotificationContent to the host.
 */
package app.common

import app.service.ParamsHolder
import app.service2.NotificationContent
import app.service2.NotificationHost
import com.mivario.clash.core.Core
import com.mivario.clash.service.models.NotificationParams
import com.mivario.clash.service.models.TrafficKt
import kotlinx.coroutines.delay

/** While it runs, puts the core's traffic into the notification once a second. */
class EnabledStep(private val host: NotificationHost) {
    suspend fun run() {
        // Loops until the coroutine is cancelled; delay is where cancellation takes effect.
        while (true) {
            val params = ParamsHolder.notificationParams.value ?: NotificationParams()
            val traffic = TrafficKt.getSpeedTrafficText(Core.INSTANCE, params.onlyStatisticsProxy)
            host.updateNotification(NotificationContent(params.title, params.stopText, traffic, params.onlyStatisticsProxy))
            delay(1000)
        }
    }
}
