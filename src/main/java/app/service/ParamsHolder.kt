/*
 * Process-wide state shared by RemoteBinder and the services. stop takes mutex while clearing
 * proxy, intent, binding and both times. runTime prefers commitTime when it is non-zero, else
 * timestamp.
 */
package app.service

import android.content.Intent
import com.mivario.clash.service.models.NotificationParams
import com.mivario.clash.service.models.VpnOptions
import common.ServiceBinding
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import service.ProxyController

/** The remote process's service state: the bound VPN or common service and what the main process sent. */
object ParamsHolder {
    val mutex = Mutex()

    @Volatile
    var options: VpnOptions? = null

    /** The legacy start's binding and its target. */
    var proxy: ProxyController? = null
    var intent: Intent? = null

    @Volatile
    var timestamp = 0L

    /** The legs' binding and its target. */
    var binding: ServiceBinding? = null
    var boundIntent: Intent? = null

    @Volatile
    var commitTime = 0L

    /**
     * Null until the main process sends params; EnabledStep then uses defaults.
     */
    val notificationParams = MutableStateFlow<NotificationParams?>(null)
}
