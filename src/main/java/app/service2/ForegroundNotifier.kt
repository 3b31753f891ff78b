/*
 * Mode 0 posts a notification from the shared notification params, then suspends while collecting
 * a pipeline built on screen-on and screen-off actions, which runs the enabled step as gated
 * values change; any other mode cancels the host scope's children.
 */
package app.service2

import android.app.Service
import android.content.Intent
import app.common.EnabledStep
import app.common.StartLimitSource
import app.common.StartStep
import app.flowutil.StartGate
import app.mapping.MappedFlow
import app.service.ParamsHolder
import com.mivario.clash.service.models.NotificationParams
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.job

class ForegroundNotifier(
    private val service: NotificationHost,
    private val mode: Int,
) {
    suspend fun run() {
        when (mode) {
            0 -> {
                // Falls back to default params when none are set, so an update still happens.
                val content = ParamsHolder.notificationParams.value ?: NotificationParams()
                val title = content.title
                val stopText = content.stopText
                val onlyStatisticsProxy = content.onlyStatisticsProxy
                // Keeps title, stop text and statistics flag, but passes an empty third field.
                val updatedContent = NotificationContent(title, stopText, "", onlyStatisticsProxy)
                service.updateNotification(updatedContent)

                val context: Service = service.service
                val obj = StartLimitSource(context, Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF)
                val events = callbackFlow(obj)
                val mapped = MappedFlow(events, 25)
                val started = StartGate(StartStep(service, 18), mapped)
                val enabledStep = EnabledStep(service)
                // Drops consecutive equal values so a repeated state does not rerun the step.
                val s = started.distinctUntilChanged()
                // Runs the enabled step whenever the flow emits true.
                val sData = s.mapLatest(ConditionalStep(enabledStep)::run)
                val directed = sData.buffer(0)
                // Collecting with no action only drives the pipeline and suspends until it ends or
                // is cancelled.
                directed.collect()
            }
            else -> {
                // Any mode other than 0 cancels the work running in the host's scope.
                val wr = service.scope.coroutineContext
                val directed2 = wr.job
                directed2.cancelChildren()
            }
        }
    }
}
