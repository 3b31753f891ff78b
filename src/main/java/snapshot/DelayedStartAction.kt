/*
 * A suspend function object that passes its stored name, flag, count and value to
 * ServiceController.settleAttempt, with delayMillis as the wait only when useDelay is set and zero
 * otherwise.
 */
package snapshot

import kotlinx.coroutines.CoroutineScope

// 延迟启动操作
class DelayedStartAction(
    private val name: String,
    private val flag: Boolean,
    private val count: Int,
    private val value: String,
    private val useDelay: Boolean,
    private val delayMillis: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val waitMs = if (useDelay) delayMillis else 0L
        ServiceController.settleAttempt(name, flag, count, value, waitMs)
    }
}
