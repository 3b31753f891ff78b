/*
 * Runs one leg step chosen by kind: 0 commits the entry's leg, any kind other than 0, 1 or 2
 * prepares it, and 1 and 2 wait ten seconds, then reduce an expiry request keyed by the leg id
 * with a reason text.
 */
package app.service

import app.service.ICommitRequest as CommitWindowEntry
import app.service.ReadyTimeout as ExpireRequest
import kotlinx.coroutines.delay
import runtime.ReduceResult

class CacheExpiryJob(private val kind: Int, private val entry: CacheEntry) {
    suspend fun run() {
        when (kind) {
            0 -> LegCoordinator.commitLeg(entry)
            1 -> {
                delay(10000L)
                val request = ExpireRequest(entry.key)
                val update = synchronized(LegCoordinator.lock) { LegCoordinator.reduce(request, null, "ttl-expired") }
                // Reduce runs inside the coordinator lock, but its effects run only after the lock
                // is released.
                update.dispatch()
            }
            2 -> {
                delay(10000L)
                val request = CommitWindowEntry(entry.key)
                val update = synchronized(LegCoordinator.lock) { LegCoordinator.reduce(request, null, "commit-window-expired") }
                update.dispatch()
            }
            else -> LegCoordinator.prepareLeg(entry)
        }
    }
}

private val CacheEntry.key get() = legId

private fun ReduceResult.dispatch() = runEffects()
