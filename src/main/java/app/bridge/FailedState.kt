/*
 * Suspending task that routes by kind: 0 goes to awaitStopAck, any other value to
 * updateNotificationAndReply, and each receives the channel result it must answer.
 */
package app.bridge

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope

/** The service channel's stop and notification calls: kind 0 answers `stop`, kind 1 `syncState`. */
class FailedState(val result: MethodChannel.Result, val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) =
        if (kind == 0) awaitStopAck(result) else updateNotificationAndReply(result)
}
