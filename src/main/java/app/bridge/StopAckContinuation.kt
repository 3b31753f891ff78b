/*
 * Replies to Flutter once a controller wait or a notification update finishes. awaitStopAck always
 * replies with a boolean, turning a thrown error into false.
 */
package app.bridge

import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import service.AppHolder
import snapshot.ServiceController

suspend fun awaitStopAck(result: MethodResult) {
    val acknowledged = try {
        // 2000L is the same 2000 ms limit that the log message below names.
        ServiceController.instance.awaitWithTimeout(2000L)
    } catch (e: Throwable) {
        AppHolder.logDebug("[stop-ack] 停止过程抛出: $e")
        false
    }
    if (!acknowledged) {
        AppHolder.logDebug("[stop-ack] 未在 2000ms 内观察到终态 STOP")
    }
    result.success(acknowledged)
}

suspend fun updateNotificationAndReply(result: MethodResult) {
    ServiceController.instance.updateNotification()
    // The empty string serves only as a completion signal.
    result.success("")
}
