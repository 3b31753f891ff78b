/*
 * A Runnable that keeps the context and connection needed to unbind a closed binding flow when it
 * runs.
 */
package tasks

import android.content.Context
import android.content.ServiceConnection
import kotlinx.coroutines.channels.ProducerScope

/** Unbinds the connection of a binding flow that closed; posted to the main thread. */
class ConnectTask(
    private val context: Context,
    private val connection: ServiceConnection,
    private val scope: ProducerScope<*>,
) : Runnable {
    override fun run() {
        // unbindService throws IllegalArgumentException if the connection is not currently bound.
        context.unbindService(connection)
    }
}
