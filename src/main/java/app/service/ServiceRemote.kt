/*
 * Gives a leg suspend access to a service through its binder. Each call looks up the Host attached
 * under DESCRIPTOR and calls it directly, with no parcel.
 */
package app.service

import android.os.IBinder
import android.os.IInterface
import com.mivario.clash.service.models.VpnOptions

/**
 * A leg's view of the VPN or common service. The services run in this process, so their binder
 * carries the service itself as its local interface.
 */
class ServiceRemote(private val binder: IBinder) {
    /** Implemented by the services and attached to their binders under DESCRIPTOR. */
    interface Host : IInterface {
        suspend fun prepare(options: VpnOptions): Reply

        suspend fun commit(): Reply

        suspend fun abort(detail: String): Reply
    }

    /**
     * Looked up on every call; a binder without a Host attached makes the cast throw.
     */
    private val host get() = binder.queryLocalInterface(DESCRIPTOR) as Host

    suspend fun prepare(options: VpnOptions) = host.prepare(options)

    suspend fun commit() = host.commit()

    suspend fun abort(detail: String) = host.abort(detail)

    companion object {
        const val DESCRIPTOR = "com.mivario.clash.service.IServiceRemote"
    }
}
