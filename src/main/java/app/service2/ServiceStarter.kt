package app.service2

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import app.common.StartLimitSource
import com.mivario.clash.R
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.job

/** Keeps the notification channel of the service: made at start, renamed when the locale changes. */
class ServiceStarter(
    private val mode: Int,
    @JvmField val host: StartLimit,
) {
    suspend fun run() {
        when (mode) {
            0 -> {
                // Throws ClassCastException if host.service is not a Service.
                val service = host.service as Service
                val source = callbackFlow(StartLimitSource(service, Intent.ACTION_LOCALE_CHANGED))
                val stateFlow = source.map { service.getString(R.string.app_name) }
                val directed = stateFlow.onStart { emit(service.getString(R.string.app_name)) }
                val factory = FlowCollector<String> { name ->
                    val channel = NotificationChannel(NotificationHost.CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW)
                    (service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
                }
                directed.collect(factory)
            }
            else -> {
                // Cancels the work running in the host's scope.
                val wr = host.scope.coroutineContext
                val directed2 = wr.job
                directed2.cancelChildren()
            }
        }
    }
}
