package app.service

import kotlinx.coroutines.delay

class CacheExpiryJob(private val kind: Int, private val entry: Leg) {
    suspend fun run() {
        // Kinds 1 and 2 wait 10 seconds before reducing; any kind other than 0, 1 or 2 prepares
        // the leg.
        when (kind) {
            0 -> LegCoordinator.commitLeg(entry)
            1 -> {
                delay(10000L)
                val request = ReadyTimeout(entry.legId)
                // Only the reduce holds LegCoordinator.lock; runEffects runs after the lock is
                // released.
                val update = synchronized(LegCoordinator.lock) { LegCoordinator.reduce(request, null, "ttl-expired") }
                update.runEffects()
            }
            2 -> {
                delay(10000L)
                val request = ICommitRequest(entry.legId)
                val update = synchronized(LegCoordinator.lock) { LegCoordinator.reduce(request, null, "commit-window-expired") }
                update.runEffects()
            }
            else -> LegCoordinator.prepareLeg(entry)
        }
    }
}
