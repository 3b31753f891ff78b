/*
 * Passes a named event to the bound VpnEngine along with a callback that feeds sink. Single events
 * are forwarded to the plugin's method channel one permit at a time.
 */
package snapshot

import android.os.IBinder
import app.bridge.ClashServicePlugin
import app.service.VpnEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import service.ProxyController

suspend fun sendEvents(controller: ProxyController, eventName: String, list: ArrayList<Any?>, sink: (String) -> Unit): Any {
    // Waits for a state that holds a binder or an error; if the binder is present but the call
    // returns null, the exception thrown may carry a null message.
    val (service, error) = controller.state.filter { it?.first != null || it?.second != null }.first()
    if (service != null) {
        withContext(Dispatchers.Default) {
            sink.send(service, eventName, list)
        }?.let {
            return it
        }
    }
    // 服务不可用或未返回结果时，以状态中的错误信息抛出
    throw Exception(error)
}

suspend fun sendEvent(plugin: ClashServicePlugin, event: String) {
    plugin.buffer.withPermit {
        plugin.channel.invokeMethod("event", event, null)
    }
}

private fun ((String) -> Unit).send(service: IBinder, eventName: String, list: ArrayList<Any?>) =
    VpnEngine.asInterface(service).invokeAction(eventName, CallbackBinderStub(list, this))
