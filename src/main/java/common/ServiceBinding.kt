/*
 * bind and unbind start and stop a ProxyController for the intent; await suspends until its state
 * is non-null and wraps the binder with factory, returning at once even when that first pair has
 * no binder.
 */
package common

import android.content.Intent
import android.os.IBinder
import app.service.ServiceRemote
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import service.ProxyController

/** A leg's binding of the VPN or common service, over ProxyController. */
class ServiceBinding(intent: Intent, onDisconnected: (String) -> Unit, private val factory: (IBinder) -> ServiceRemote) {
    private val proxy = ProxyController(intent, onDisconnected, {})

    fun bind() = proxy.start()

    fun unbind() = proxy.stop()

    /** The bound service, or null with the reason it is not bound. */
    suspend fun await(): Pair<ServiceRemote?, String?> = proxy.state.filterNotNull().first().let { (binder, reason) -> binder?.let(factory) to reason }
}
