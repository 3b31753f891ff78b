package tasks

import app.bridge.ClashServicePlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snapshot.CoreBridge
import snapshot.sendEvent

/** Kind 4, the service plugin's run job: each time the core binding connects, its events go to Dart. */
class CoroutineBlock(private val plugin: ClashServicePlugin, private val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        CoreBridge.getEngine().state.collect {
            if (it?.first != null) {
                CoreBridge.applyConfig { event: Any? -> scope.launch { sendEvent(plugin, event as String) } }
            }
        }
    }
}
