/*
 * Turns Flutter method-channel calls into ServiceController requests, and turns each typed result
 * back into a string-keyed map for the Dart side. Each function reads its arguments from the call
 * and answers missing ones with a status map instead of throwing. It then branches with when on
 * the controller's result type. Every reply carries a "status" key, plus keys only for the fields
 * that result kind holds. accountState returns accountEpoch, handoffSession and handoffGeneration,
 * which startAttempt takes as arguments; startAttempt returns an attemptId, which finishAttempt
 * and releaseAttempt read under the same name.
 */
package app.bridge

import io.flutter.plugin.common.MethodCall as CallArguments
import service.AppHolder
import snapshot.Abandoned
import snapshot.CandidateInvalid
import snapshot.CleanupPending
import snapshot.ConsumeState
import snapshot.Failed
import snapshot.IdleState
import snapshot.IoFailure
import snapshot.OkWithEpoch
import snapshot.PointerChanged
import snapshot.Published
import snapshot.PublishedCleanupPending
import snapshot.Rejected
import snapshot.RolledBackCleanupPending
import snapshot.ServiceController
import snapshot.StaleEpoch
import snapshot.Started
import snapshot.UnavailableState
import util.queryAppLabel

suspend fun queryPackageLabel(call: CallArguments): String {
    // A missing packageName gives an empty label rather than an error, and the !! below throws
    // NullPointerException while AppHolder.application is null.
    val packageName = call.argument<String>("packageName") ?: return ""
    val pm = AppHolder.application!!.packageManager
    return queryAppLabel(pm, packageName)
}

suspend fun releaseAttempt(call: CallArguments): Map<String, String> {
    val attemptId = call.argument<String>("attemptId")
    // isNullOrEmpty treats an absent key and an empty string the same way, so neither reaches
    // loadSnapshot.
    if (attemptId.isNullOrEmpty()) {
        return mapOf("status" to "failed", "reason" to "bad arguments")
    }
    // Only Abandoned adds a reclaimableCandidateId, and IdleState maps to alreadySettled with no
    // other keys.
    return when (val state = ServiceController.instance.loadSnapshot(attemptId)) {
        is Abandoned -> mapOf("status" to "ok", "reclaimableCandidateId" to state.reclaimableCandidateId)
        is IdleState -> mapOf("status" to "alreadySettled")
        is Failed -> mapOf("status" to "failed", "reason" to state.reason)
    }
}

suspend fun accountState(call: CallArguments): Map<String, Any> {
    // accountScope is passed on even when absent, so clearSnapshot receives null in that case.
    val accountScope = call.argument<String>("accountScope")
    return when (val r = ServiceController.instance.clearSnapshot(accountScope)) {
        is OkWithEpoch -> mapOf(
            "status" to "ok",
            "accountEpoch" to r.accountEpoch,
            "handoffSession" to r.handoffSession,
            "handoffGeneration" to r.handoffGeneration,
        )
        is UnavailableState -> mapOf("status" to "unavailable", "reason" to r.reason)
    }
}

suspend fun startAttempt(call: CallArguments): Map<String, Any?> {
    val candidateId = call.argument<String>("candidateId")
    val digest = call.argument<String>("digest")
    val keyAliasVersion = call.argument<Int>("keyAliasVersion")
    // The standard codec sends small integers as Int and larger ones as Long, so these are read as
    // Number and widened; for example, 5000 arrives as Int and becomes 5000L.
    val accountEpoch = call.argument<Number>("accountEpoch")?.toLong()
    val handoffSession = call.argument<String>("handoffSession")
    val handoffGeneration = call.argument<Number>("handoffGeneration")?.toLong()
    val budgetMs = call.argument<Number>("budgetMs")?.toLong()
    // All seven values must be present, and the strings non-empty, before the controller runs; any
    // single gap rejects the whole call with the same reason.
    if (candidateId.isNullOrEmpty() || digest.isNullOrEmpty() || keyAliasVersion == null ||
        accountEpoch == null || handoffSession.isNullOrEmpty() ||
        handoffGeneration == null || budgetMs == null
    ) {
        return mapOf("status" to "rejected", "reason" to "bad arguments")
    }
    return when (val b = ServiceController.instance.classifyStartResult(
        candidateId, digest, keyAliasVersion,
        accountEpoch, handoffSession, handoffGeneration, budgetMs
    )) {
        is Started -> mapOf("status" to "started", "attemptId" to b.attemptId)
        is Rejected -> mapOf("status" to "rejected", "reason" to b.reason)
        is CleanupPending -> mapOf(
            "status" to "cleanupPending", "attemptId" to b.attemptId, "reason" to b.reason,
        )
    }
}

suspend fun finishAttempt(call: CallArguments): Map<String, Any?> {
    val attemptId = call.argument<String>("attemptId")
    val disposition = call.argument<String>("disposition")
    // A null or empty attemptId, or a disposition that names no ConsumeState, is refused before the
    // controller is consulted.
    if (attemptId.isNullOrEmpty() || disposition == null || ConsumeState.values().none { it.name == disposition }) {
        return mapOf("status" to "failed", "reason" to "bad arguments")
    }
    // The status is the outcome's kind ("published", "candidateNone", ...), with the fields it carries.
    val outcome = ServiceController.instance.resolveAttemptState(attemptId, disposition)
    // The status string comes from the class name, so renaming an outcome class changes what Dart
    // sees; PublishedCleanupPending becomes "publishedCleanupPending".
    val status = "status" to outcome.javaClass.simpleName.replaceFirstChar { it.lowercaseChar() }
    return when (outcome) {
        is Published -> mapOf(status, "pointerVersion" to outcome.pointerVersion, "evictedIds" to outcome.evictedIds)
        is PublishedCleanupPending -> mapOf(
            status, "pointerVersion" to outcome.pointerVersion, "evictedIds" to outcome.evictedIds, "reason" to outcome.reason,
        )
        is RolledBackCleanupPending -> mapOf(status, "reason" to outcome.reason)
        is CandidateInvalid -> mapOf(status, "reason" to outcome.reason)
        is IoFailure -> mapOf(status, "reason" to outcome.reason)
        is StaleEpoch -> mapOf(status, "current" to outcome.current)
        is PointerChanged -> mapOf(status, "current" to outcome.current)
        // CandidateNone, IndeterminateRetained, CandidateAbsent and CandidateMissing carry no fields.
        else -> mapOf(status)
    }
}
