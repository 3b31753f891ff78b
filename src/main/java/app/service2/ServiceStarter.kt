/*
 * Mode 0 builds a flow on locale-change actions, passes it through a trigger and a start gate, and
 * hands each value to a start action; other modes cancel the host scope's children.
 */
package app.service2

import android.app.Service
import android.content.Intent
import app.common.StartAction
import app.common.StartLimitSource
import app.common.StartStep
import app.flowutil.StartGate
import app.trigger.StartTrigger
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.job

class ServiceStarter(
    private val mode: Int,
    @JvmField val host: StartLimit,
) {
    suspend fun run() {
        when (mode) {
            0 -> {
                // Throws ClassCastException if the host's service is not a Service.
                val service = host.service as Service
                val source = callbackFlow(StartLimitSource(service, Intent.ACTION_LOCALE_CHANGED))
                val stateFlow = StartTrigger(source, host, 3)
                val directed = StartGate(StartStep(host, 19), stateFlow)
                val factory = StartAction(host, 6)
                directed.collect(factory)
            }
            else -> {
                // Cancels the work running in the host's scope.
                val wr = host.scope.coroutineContext
                val directed2 = wr.job
                // Only the children are cancelled; the scope's own job stays active for later
                // launches.
                directed2.cancelChildren()
            }
        }
    }
}
