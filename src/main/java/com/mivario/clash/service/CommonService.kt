/*
 * Proxy-only mode's service: every remote call goes to a ServiceRun with a null tun, and creation
 * and destruction are announced by broadcast. Its Binder carries the service itself as the local
 * interface under ServiceRemote.DESCRIPTOR, and onBind and asBinder return that one binder.
 */
package com.mivario.clash.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import app.service.Reply
import app.service.ReplyOk
import app.service.ServiceRemote
import app.service2.NotificationContent
import app.service2.NotificationHost
import app.service2.ServiceRun
import com.mivario.clash.service.models.VpnOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import service.ServiceEvent

/** The proxy-only service (VpnOptions.enable false): the core without a tun, in the foreground. */
class CommonService : Service(), ServiceRemote.Host, NotificationHost {
    override val service: Service get() = this
    /**
     * SupervisorJob keeps one failed child, such as the starter or notifier, from cancelling the
     * others.
     */
    override val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val run = ServiceRun(this)
    private val binder = Binder().also { it.attachInterface(this, ServiceRemote.DESCRIPTOR) }

    override fun onCreate() {
        super.onCreate()
        run.send(ServiceEvent.SERVICE_CREATED)
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun asBinder(): IBinder = binder

    override fun updateNotification(content: NotificationContent) = run.show(content)

    override suspend fun prepare(options: VpnOptions): Reply = run.prepare(options, null)

    override suspend fun commit(): Reply = run.commit()

    override suspend fun abort(detail: String): Reply {
        run.stop()
        return ReplyOk
    }

    override fun onDestroy() {
        // Cancelling first ends the coroutines that prepare launched before the destroyed
        // broadcast goes out.
        scope.cancel()
        run.send(ServiceEvent.SERVICE_DESTROYED)
        super.onDestroy()
    }
}
