/*
 * VPN mode's service: prepare builds a tun device, starts a ServiceContext whose published DNS
 * servers go to the core, and passes the tun to the shared ServiceRun; abort stops the run, then
 * closes the DNS watch and the tun. tun and network live only between a prepare and an abort, and
 * abort nulls both, so a repeated abort finds nothing left to close. When establish fails, prepare
 * returns before touching either field or the core.
 */
package com.mivario.clash.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.ParcelFileDescriptor
import app.service.Reply
import app.service.ReplyFailed
import app.service.ReplyOk
import app.service.ServiceRemote
import app.service2.NotificationContent
import app.service2.NotificationHost
import app.service2.ServiceContext
import app.service2.ServiceRun
import com.mivario.clash.R
import com.mivario.clash.core.Core
import com.mivario.clash.service.models.VpnOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import service.AppHolder
import service.ServiceEvent
import java.net.InetAddress

/** The VPN service (VpnOptions.enable): a tun handed to the core, in the foreground. */
class VpnService : android.net.VpnService(), ServiceRemote.Host, NotificationHost {
    override val service: Service get() = this
    override val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val run = ServiceRun(this)
    private val binder = VpnBinder(this)
    private var tun: ParcelFileDescriptor? = null
    private var network: ServiceContext? = null

    override fun onCreate() {
        super.onCreate()
        run.send(ServiceEvent.SERVICE_CREATED)
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun asBinder(): IBinder = binder

    override fun updateNotification(content: NotificationContent) = run.show(content)

    /** Builds the tun; null when the app may not run a VPN. */
    override suspend fun prepare(options: VpnOptions): Reply {
        val tun = Builder()
            .setSession(getString(R.string.app_name))
            .addAddress(InetAddress.getByName("172.19.0.1"), 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .establish() ?: return ReplyFailed("tun-not-established")
        this.tun = tun
        // Each DNS list that ServiceContext publishes is passed straight to Core.updateDns.
        network = ServiceContext(this) { Core.INSTANCE.updateDns(it) }
        return run.prepare(options, tun)
    }

    override suspend fun commit(): Reply = run.commit()

    override suspend fun abort(detail: String): Reply {
        AppHolder.logDebug("VpnService abort: $detail")
        run.stop()
        network?.close()
        network = null
        tun?.close()
        tun = null
        return ReplyOk
    }

    /** The system revoked the VPN. */
    fun handleDisconnect() {
        // Runs on the AppHolder.instance scope, not this service's scope, which onDestroy cancels.
        AppHolder.instance.launch { abort("revoked") }
    }

    override fun onDestroy() {
        scope.cancel()
        run.send(ServiceEvent.SERVICE_DESTROYED)
        super.onDestroy()
    }
}
