/*
 * Two coroutine helpers: one suspends until the remote reports its run time through a binder
 * callback, and the other emits a tick at once and then once per second until it is cancelled.
 */
package snapshot

import android.os.IBinder
import app.service.VpnEngine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import service.AppHolder as ServiceLogger

suspend fun awaitResultInterface(binder: IBinder): Any? {
    return suspendCancellableCoroutine { continuation ->
        try {
            val result = CompletableDeferred<Long>()
            // The deferred's completion, from ResultBinderStub, resumes the waiting caller with
            // its Long.
            result.invokeOnCompletion { continuation.resume(result.getCompleted()) }
            VpnEngine.asInterface(binder).queryRunTime(ResultBinderStub(result))
        } catch (e: Exception) {
            ServiceLogger.logDebug("awaitIResultInterface $e")
            // 注册回调失败时以该异常结束等待
            if (continuation.isActive) {
                continuation.resumeWith(Result.failure(e))
            }
        }
    }
}

suspend fun pollForever(gate: FlowCollector<Unit>) {
    delay(0)
    gate.emit(Unit)
    while (true) {
        delay(1000)
        gate.emit(Unit)
    }
}
