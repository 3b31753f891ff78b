/*
 * A callbackFlow body that turns broadcasts into flow values. It registers a receiver for the
 * given actions, forwards each received Intent into the producer, suspends until the flow closes,
 * then hands the receiver to DeferredAction.
 */
package app.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import service.DeferredAction

/** callbackFlow body: the broadcasts of actions that reach context, until the flow is closed. */
class StartLimitSource(
    private val context: Context,
    private vararg val actions: String,
) : suspend (ProducerScope<Intent>) -> Unit {
    override suspend fun invoke(scope: ProducerScope<Intent>) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // trySend does not suspend, which onReceive cannot do. A value that does not fit
                // the channel's buffer is dropped.
                scope.trySend(intent)
            }
        }
        val filter = IntentFilter()
        actions.forEach(filter::addAction)
        context.registerReceiver(receiver, filter)
        scope.awaitClose { DeferredAction(context, receiver, 0).invoke() }
    }
}
