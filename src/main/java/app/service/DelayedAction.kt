package app.service

import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

class DelayedAction(
    @JvmField val owner: Job,
    private val mode: Int,
) {
    suspend fun run(): Any? {
        // Mode 0 joins owner; other modes wait for that join for at most 5000 ms.
        return when (mode) {
            0 -> {
                owner.join()
                Unit
            }
            else -> withTimeoutOrNull(5000L) { DelayedAction(owner, 0).run() }
        }
    }
}
