package snapshot

/**
 * 按 caseId 调用 ServiceController 的对应方法；case 3 与 else 分支把返回结果整理成状态 Map。
 */
class `ReclaimStatusQuery`(val caseId: Int) : suspend () -> Any? {
    /**
     * Cases 0 to 2 return the ServiceController result unchanged. Any caseId outside 0 to 3,
     * including negatives, runs loadLatestSnapshot (recover).
     */
    override suspend fun invoke(): Any? = when (caseId) {
        0 -> ServiceController.startService()
        1 -> ServiceController.stopAndNotify()
        2 -> ServiceController.dispatchServiceAction()
        // Each check result becomes a map keyed by status. This when has no else branch, so every
        // new result type needs its own branch here.
        3 -> when (val check = ServiceController.readStoredPointer()) {
            is OkReclaimable -> mapOf(
                "status" to "ok",
                "accountEpoch" to check.value,
                "reclaimableCandidateId" to check.reclaimableCandidateId
            )
            is UnavailableResult -> mapOf(
                "status" to "unavailable",
                "reason" to check.reason
            )
        }
        else -> when (val outcome = ServiceController.loadLatestSnapshot()) {
            is EmptyOutcome -> mapOf("status" to "none")
            is RecoveredOutcome -> mapOf(
                "status" to "recovered",
                "reclaimableCandidateId" to outcome.reclaimableCandidateId
            )
            is BlockedOutcome -> mapOf(
                "status" to "blocked",
                "reason" to outcome.reason,
                "attemptId" to outcome.attemptId
            )
        }
    }
}
