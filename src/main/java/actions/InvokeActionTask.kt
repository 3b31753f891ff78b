/*
 * Runs the `invokeAction` channel call as a suspending task. It starts the engine, passes the
 * call's string argument to CoreBridge.collectEvents, waits for an answer and replies with it.
 */
package actions

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import snapshot.CoreBridge

/** `invokeAction`: hands the action to the core through the remote service and replies its answer. */
class InvokeActionTask(private val call: MethodCall, private val result: MethodChannel.Result) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val answer = CompletableDeferred<Any?>()
        CoreBridge.getEngine().start()
        // A CompletableDeferred completes only once, so the first callback value is the reply. If
        // the call reports failure, the reply is null rather than an error.
        CoreBridge.collectEvents(call.arguments as String) { answer.complete(it) }
            .onFailure { answer.complete(null) }
        result.success(answer.await())
    }
}
