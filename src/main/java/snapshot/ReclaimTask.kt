package snapshot

import kotlinx.coroutines.CoroutineScope

/**
 * case 0 执行 Attempt 的启动流程；其余情况等待 Attempt 的 commit 并返回其结果。
 */
class `ReclaimTask`(val context: Attempt, val caseId: Int) : suspend (CoroutineScope) -> Any? {
    /**
     * Case 0 returns Unit. Any other caseId returns the awaited value of context.result.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? = when (caseId) {
        0 -> { ServiceController.runStartAttempt(context); Unit }
        else -> context.result.await()
    }
}
