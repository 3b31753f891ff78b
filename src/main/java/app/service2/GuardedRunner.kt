package app.service2

import B7.n_2
import java.util.concurrent.CancellationException

class GuardedRunner(
    private val sink: n_2,
    private val action: suspend (ResultScope) -> Unit,
    private val items: ArrayList<Object>,
) {
    suspend fun run() {
        try {
            val mutex = DeadlinePhase.mutex
            mutex.d()
            try {
                val scope = ResultScope(items)
                action(scope)
            } finally {
                // Runs in finally, so it follows d() even when action throws.
                mutex.f(null)
            }
            // Reached only when action completes without throwing.
            sink.Q(SnapshotStore)
        } catch (e: CancellationException) {
            // Reported and then rethrown, so the coroutine still ends as cancelled.
            sink.Q(StopSignal("cancelled"))
            throw e
        } catch (t: Throwable) {
            // Any other failure is reported as its class name and message, then rethrown.
            sink.Q(StopSignal("${t.javaClass.simpleName}: ${t.message}"))
            throw t
        }
    }
}
