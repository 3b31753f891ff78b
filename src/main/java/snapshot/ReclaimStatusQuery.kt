/*
 * Suspend query that either runs a ServiceController action or turns a stored-pointer check or a
 * snapshot settle result into a Map whose "status" entry names the outcome, adding only that
 * outcome's own fields.
 */
package snapshot

import snapshot.BlockedOutcome as RecoveryBlocked
import snapshot.EmptyOutcome as RecoveryNone
import snapshot.OkReclaimable as ReclaimCheckOk
import snapshot.RecoveredOutcome as RecoveryRecovered
import snapshot.UnavailableResult as ReclaimCheckUnavailable

/**
 * 按 caseId 调用 ServiceController 的对应方法；case 3 与 else 分支把返回结果整理成状态 Map。
 */
class `ReclaimStatusQuery`(val caseId: Int) : suspend () -> Any? {
    /**
     * Cases 0 to 2 return the ServiceController result unchanged. Any caseId outside 0 to 3,
     * including negatives, runs settleSnapshot (recover).
     */
    override suspend fun invoke(): Any? = when (caseId) {
        0 -> ServiceController.startService()
        1 -> ServiceController.handleStopServiceAction()
        // ReclaimLauncher sends this case for every caseId other than 0 and 1.
        2 -> ServiceController.dispatchServiceAction()
        // The nested when has no else, so it compiles only while the check's type is sealed to
        // these two outcomes; the ok map renames value to accountEpoch.
        3 -> when (val check = ServiceController.readStoredPointer()) {
            is ReclaimCheckOk -> mapOf(
                "status" to "ok",
                "accountEpoch" to check.value,
                "reclaimableCandidateId" to check.reclaimableCandidateId
            )
            is ReclaimCheckUnavailable -> mapOf(
                "status" to "unavailable",
                "reason" to check.reason
            )
        }
        else -> when (val outcome = ServiceController.settleSnapshot()) {
            is RecoveryNone -> mapOf("status" to "none")
            is RecoveryRecovered -> mapOf(
                "status" to "recovered",
                "reclaimableCandidateId" to outcome.reclaimableCandidateId
            )
            is RecoveryBlocked -> mapOf(
                "status" to "blocked",
                "reason" to outcome.reason,
                "attemptId" to outcome.attemptId
            )
        }
    }
}
