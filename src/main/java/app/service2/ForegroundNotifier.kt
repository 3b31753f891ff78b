package app.service2

import android.app.Service
import app.common.EnabledStep
import app.common.StartLimitSource
import app.common.StartStep
import app.flowutil.StartGate
import app.mapping.MappedFlow
import app.service.ParamsHolder
import com.mivario.clash.service.models.NotificationParams

class ForegroundNotifier(
    private val service: NotificationHost,
    private val mode: Int,
) {
    suspend fun run() {
        when (mode) {
            0 -> {
                // Falls back to default NotificationParams when none are stored.
                val content = ParamsHolder.notificationParams.a() as NotificationParams? ?: NotificationParams()
                val title = content.title
                val stopText = content.stopText
                val onlyStatisticsProxy = content.onlyStatisticsProxy
                // The third field is always an empty string here, whatever the stored params hold.
                val updatedContent = NotificationContent(title, stopText, "", onlyStatisticsProxy)
                service.updateNotification(updatedContent)

                val context: Service = service.service
                // Built from the Service held by the host, not from the host itself.
                val obj = StartLimitSource(B7.s_2(17), context, null, 7)
                val events = E7.c_2(obj, i7.i_2.a, -2, D7.a_2.SUSPEND)
                val mapped = MappedFlow(events, 25)
                val started = StartGate(StartStep(service, null, 18), mapped)
                val enabledStep = EnabledStep(service, null, 4)
                val s = E7.D_2.e(started)
                // Runs the enabled step whenever the flow emits true.
                val sData = F7.i_2(E7.u_2(ConditionalStep(enabledStep)::run, null, 0), s, i7.i_2.a, -2, D7.a_2.SUSPEND)
                val directed = E7.D_2.c(sData, 0)
                directed.B(F7.r_2.a)
            }
            else -> {
                // Any mode other than 0 only passes the host scope's a field to A_2.j, then A_2.d.
                val wr = service.scope.a
                val directed2 = B7.A_2.j(wr)
                B7.A_2.d(directed2)
            }
        }
    }
}
