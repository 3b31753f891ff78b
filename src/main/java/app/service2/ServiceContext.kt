/*
 * Registers a network callback for internet networks that are not VPNs when constructed, and keeps
 * it until close, which unregisters it and closes the DnsPublisher.
 */
package app.service2

import android.content.Context
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.SystemClock
import app.network.DnsPublisher
import jobs.JobRegistry
import net.ixrino.ConnectivityCallbackAdapter
import service.AppHolder

/**
 * The VPN service's network side: tracks the underlying networks and publishes the preferred
 * one's DNS servers through publish until close.
 */
class ServiceContext(context: Context, publish: (String) -> Unit) {
    @JvmField
    val jobRegistry = JobRegistry(context)

    @JvmField
    val dnsPublisher = DnsPublisher(publish, { SystemClock.elapsedRealtime() }, jobRegistry, { msg: String -> AppHolder.logDebug(msg) })

    private val callback = ConnectivityCallbackAdapter(this, 2)

    init {
        // NOT_VPN keeps VPN networks, including this app's own tun, out of the tracked set.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        jobRegistry.lazyConnectivityManager.value?.registerNetworkCallback(request, callback)
    }

    fun close() {
        jobRegistry.lazyConnectivityManager.value?.unregisterNetworkCallback(callback)
        dnsPublisher.close()
    }
}
