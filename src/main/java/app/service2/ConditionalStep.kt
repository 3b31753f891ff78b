/*
 * Runs the wrapped step only when enabled is true.
 */
package app.service2

import app.common.EnabledStep

class ConditionalStep(
    @JvmField val step: EnabledStep,
) {
    suspend fun run(enabled: Boolean) {
        if (enabled) {
            step.run()
        }
    }
}
