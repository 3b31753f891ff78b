/*
 * A suspend block whose kind decides the type of target. Kind 6 cancels the JobRegistry's scope
 * and returns. Any other kind treats target as the plugin and collects the engine state.
 */
package tasks

import app.bridge.ClashServicePlugin
import jobs.JobRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import snapshot.CoreBridge
import snapshot.sendEvent

/**
 * Kind 4, the service plugin's run job: each time the core binding connects, its events go to Dart.
 * Kind 6, a DnsPublisher's teardown: stops the linger timers of its JobRegistry.
 */
class CoroutineBlock(private val target: Any, private val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (kind == 6) {
            (target as JobRegistry).scope.cancel()
            return
        }
        val plugin = target as ClashServicePlugin
        CoreBridge.getEngine().state.collect {
            // A null state, or a state whose first is null, does nothing. Each state with a
            // non-null first calls applyConfig again with a new forwarder.
            if (it?.first != null) {
                // Each event is sent in its own coroutine in scope, so the forwarder returns at
                // once.
                CoreBridge.applyConfig { event: Any? -> scope.launch { sendEvent(plugin, event as String) } }
            }
        }
    }
}
