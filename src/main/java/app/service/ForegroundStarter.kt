/*
 * Suspends until sharedState is completed, then maps success to CommitOk and a failure to Failure
 * with its message or a fixed fallback.
 */
package app.service

import app.service.Reply as CommitDecision
import app.service.ReplyFailed as Failure
import app.service.ReplyOk as CommitOk
import kotlinx.coroutines.CompletableDeferred

class ForegroundStarter {
    @Volatile
    var sharedState: CompletableDeferred<Result<Unit>> = CompletableDeferred()

    suspend fun awaitForeground(): CommitDecision =
        sharedState.await()
            .map { CommitOk as CommitDecision }
            .getOrElse { Failure(it.message ?: "foreground-failed") }
}
