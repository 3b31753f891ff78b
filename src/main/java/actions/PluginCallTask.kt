/*
 * Suspending follow-up task that finishes a service-channel call by replying true to its
 * MethodChannel.Result as soon as it is invoked.
 */
package actions

import app.bridge.ClashServicePlugin
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope

/** Follow-up of a service-channel call; kind 14 answers `init` once its maintenance is launched. */
class PluginCallTask(val plugin: ClashServicePlugin, val result: MethodChannel.Result, val kind: Int) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        result.success(true)
    }
}
