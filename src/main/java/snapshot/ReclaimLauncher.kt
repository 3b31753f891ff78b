/*
 * Suspend block that forwards the activity and a ReclaimStatusQuery to TempActivity.runAction,
 * ignoring its scope.
 */
package snapshot

import com.mivario.clash.TempActivity
import kotlinx.coroutines.CoroutineScope

/**
 * 把对应 caseId 的 ReclaimStatusQuery 交给 TempActivity 执行。
 */
class `ReclaimLauncher`(val activity: TempActivity, val caseId: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (caseId) {
            0 -> TempActivity.runAction(activity, `ReclaimStatusQuery`(0))
            // Any caseId besides 0 and 1, negatives included, becomes query 2.
            1 -> TempActivity.runAction(activity, `ReclaimStatusQuery`(1))
            else -> TempActivity.runAction(activity, `ReclaimStatusQuery`(2))
        }
    }
}
