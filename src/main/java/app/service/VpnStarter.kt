/*
 * Under the ParamsHolder mutex, picks the VPN or the common service intent from the options. The
 * proxy is replaced only when that intent changed: the old one is stopped and a new one started.
 * The code then waits for the proxy engine and records and reports the start timestamp.
 */
package app.service

import com.mivario.clash.service.CommonService
import com.mivario.clash.service.RemoteService
import com.mivario.clash.service.VpnService
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import service.ProxyController
import util.Utils

class VpnStarter(
    private val service: RemoteService,
    private val timestamp: Long,
    private val listener: VpnCallback,
) {
    suspend fun run() {
        ParamsHolder.mutex.withLock {
            val options = ParamsHolder.options
            val target = if (options != null && options.enable) Utils.serviceIntent(VpnService::class) else Utils.serviceIntent(CommonService::class)
            if (ParamsHolder.intent != target) {
                ParamsHolder.proxy?.stop()
                ParamsHolder.proxy = ProxyController(target, service::handleServiceDisconnected, {})
                ParamsHolder.intent = target
                ParamsHolder.proxy?.start()
            }
            val proxy = ParamsHolder.proxy
            if (proxy != null) {
                // A timeout after five seconds, or any error while waiting for the engine, is
                // discarded, so the start is still recorded and reported.
                runCatching {
                    withTimeout(5000) {
                        proxy.awaitEngine().invoke(null)
                    }
                }
            }
            // Zero means now: a timestamp of 0 becomes the current time in milliseconds, and any
            // other value is kept.
            val prepared = if (timestamp == 0L) System.currentTimeMillis() else timestamp
            ParamsHolder.timestamp = prepared
            listener.onStarted(prepared)
        }
    }
}
