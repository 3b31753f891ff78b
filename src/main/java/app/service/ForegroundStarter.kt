package app.service

import kotlinx.coroutines.CompletableDeferred

class ForegroundStarter {
    @Volatile
    var sharedState: CompletableDeferred<Result<Unit>> = CompletableDeferred()

    /**
     * A failed result becomes Failure, with "foreground-failed" when the exception has no message.
     */
    suspend fun awaitForeground(): CommitDecision =
        sharedState.await()
            .map { CommitOk as CommitDecision }
            .getOrElse { Failure(it.message ?: "foreground-failed") }
}
