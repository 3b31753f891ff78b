package app.service2

import android.app.Service
import app.common.StartAction
import app.common.StartLimitSource
import app.common.StartStep
import app.flowutil.StartGate
import app.trigger.StartTrigger

class ServiceStarter(
    private val mode: Int,
    @JvmField val host: StartLimit,
) {
    suspend fun run() {
        when (mode) {
            0 -> {
                // Throws ClassCastException if host.service is not a Service.
                val service = host.service as Service
                val source = E7.c_2(StartLimitSource(B7.s_2(20), service, null, 7), i7.i_2.a, -2, D7.a_2.SUSPEND)
                val stateFlow = StartTrigger(source, host, 3)
                val directed = StartGate(StartStep(host, null, 19), stateFlow)
                val factory = StartAction(host, 6)
                // The StartGate gets the StartAction factory only after the source, trigger and
                // gate are built.
                directed.B(factory)
            }
            else -> {
                // Throws ClassCastException if host.scope is not a G7.d_2.
                val wr = (host.scope as G7.d_2).a
                val directed2 = B7.A_2.j(wr)
                B7.A_2.d(directed2)
            }
        }
    }
}
