package app.service

import kotlinx.coroutines.CompletableDeferred

class ForegroundStarter {
    @Volatile
    var sharedState: CompletableDeferred<Result<Unit>> = CompletableDeferred()

    /**
     * A failed result becomes Failure, with "foreground-failed" when the exception has no message.
     */
    suspend fun awaitForeground(): Reply =
        sharedState.await()
            .map { ReplyOk as Reply }
            .getOrElse { ReplyFailed(it.message ?: "foreground-failed") }
}
