package snapshot

import kotlinx.coroutines.CoroutineScope

// 延迟启动操作
class DelayedStartAction(
    private val name: String,
    private val flag: Boolean,
    private val count: Int,
    private val value: String,
    private val ownsCommit: Boolean,
    private val acknowledgedAt: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The run time is the acknowledgement time when this report claimed the commit, else 0.
        val runTime = if (ownsCommit) acknowledgedAt else 0L
        ServiceController.settleAttempt(name, flag, count, value, runTime)
    }
}
