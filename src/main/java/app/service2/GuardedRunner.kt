/*
 * Runs an action under a shared mutex and reports the outcome through a deferred: Unit on success,
 * or a StopSignal naming the cause before the failure is rethrown.
 */
package app.service2

import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.CancellationException

class GuardedRunner(
    private val sink: CompletableDeferred<Any>,
    private val action: suspend (ResultScope) -> Unit,
    private val items: ArrayList<Object>,
) {
    suspend fun run() {
        try {
            val mutex = DeadlinePhase.mutex
            mutex.lock(null)
            try {
                val scope = ResultScope(items)
                action(scope)
            } finally {
                // Unlocking in finally frees the mutex even when the action throws or is
                // cancelled.
                mutex.unlock(null)
            }
            sink.complete(Unit)
        } catch (e: CancellationException) {
            sink.complete(StopSignal("cancelled"))
            throw e
        } catch (t: Throwable) {
            sink.complete(StopSignal("${t.javaClass.simpleName}: ${t.message}"))
            throw t
        }
    }
}
