/*
 * Implements a suspend function type, so a caller invokes it like a lambda; kind 14 only waits,
 * and every other kind runs the bind loop and writes each result into host.state.
 */
package blocks

import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.retry
import service.AppHolder
import service.ProxyController
import snapshot.MultiTask

/**
 * Kind 13, ProxyController's binding loop: binds its intent and keeps state, retrying a refused bind.
 * Kind 14 (ProxyController.awaitEngine) waits until the state holds the bound remote.
 */
class CoroutineBlock(private val host: ProxyController, private val kind: Int) : suspend (CoroutineScope?) -> Unit {
    override suspend fun invoke(scope: CoroutineScope?) {
        if (kind == 14) {
            // filterNotNull skips the unset state, and first keeps waiting past pairs that carry
            // only a reason.
            host.state.filterNotNull().first { it.first != null }
            return
        }
        callbackFlow<Pair<IBinder?, String>> { MultiTask(3, AppHolder.application, host.intent, this)() }
            .retry {
                AppHolder.logDebug("bind ${host.intent.component}: $it")
                delay(1000L)
                true
            }.collect { (binder, reason) ->
                host.state.value = binder to reason
                // A null binder sends the reason to host.owner, cast to a String callback;
                // otherwise the binder goes to host.callback.
                if (binder == null) (host.owner as (String) -> Unit)(reason) else host.callback(binder)
            }
    }
}
