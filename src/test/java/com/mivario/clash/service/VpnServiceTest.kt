/*
 * Runs the VPN service end to end under the services harness. It binds the service and prepares it
 * over the remote interface, then checks the foreground notification, the tun handed to the core
 * and the traffic text. It also checks the DNS from the preferred network and the teardown after
 * the system revokes the VPN. The service sets its state asynchronously, so awaits with a timeout,
 * not fixed sleeps, order the assertions.
 */
package com.mivario.clash.service

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.IBinder
import android.os.Parcel
import app.service.ParamsHolder
import app.service.Reply
import app.service.ReplyOk
import app.service.ServiceRemote
import com.mivario.clash.core.Core
import com.mivario.clash.service.models.NotificationParams
import com.mivario.clash.service.models.VpnOptions
import kotlinx.coroutines.launch
import net.ixrino.ConnectivityCallbackAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import service.AppHolder
import service.ServiceEvent
import testing.AppHarness
import util.AppUtils
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    @Test
    fun preparedVpnServiceRunsInForegroundWithTunAndDnsUntilRevoked() {
        val harness = AppHarness.services()
        // The harness plays the system: establish gives its tun, for which a file stands.
        val tunFile = harness.tunFile
        val tun = harness.tun
        // Service creation is announced by a broadcast addressed explicitly to the app's receiver
        // class, and it is checked before any bind.
        assertTrue(shadowOf(harness.app).broadcastIntents.any {
            it.action == AppUtils.actionName(ServiceEvent.SERVICE_CREATED) && it.component?.className == "com.mivario.clash.BroadcastReceiver"
        })

        var binder: IBinder? = null
        harness.app.bindService(Intent(harness.app, VpnService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) { binder = service }
            override fun onServiceDisconnected(name: ComponentName) {}
        }, Context.BIND_AUTO_CREATE)
        AppHarness.await({ binder != null }, 5000)
        // The binder is local, so its interface lookup yields the VpnService object itself, whose
        // shadow then exposes the foreground state.
        val service = binder!!.queryLocalInterface(ServiceRemote.DESCRIPTOR) as VpnService

        // The parameters are set before prepare, so the notification it posts carries this title
        // and first action label.
        ParamsHolder.notificationParams.value = NotificationParams("Profile", "Stop", false)
        // The 100 bytes queued in the tun file are what the core reads as upload, giving the
        // 100B/s↑ text checked below.
        tunFile.appendBytes(ByteArray(100))
        var reply: Reply? = null
        // prepare is a suspend call, so it runs in a coroutine on the app's scope while the test
        // polls for its reply.
        AppHolder.instance.launch { reply = ServiceRemote(binder!!).prepare(VpnOptions(true)) }
        AppHarness.await({ reply != null }, 5000)
        assertEquals(ReplyOk, reply)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Profile", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Stop", notification.actions[0].title)
        assertSame(tun, Core.INSTANCE.tun)
        // The apps' packet passed the core, and its traffic reaches the notification's text.
        assertTrue(AppHarness.await({
            shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT) == "100B/s↑  0B/s↓"
        }, 5000))

        // The DNS servers of the preferred network reach the core.
        val connectivity = harness.app.getSystemService(ConnectivityManager::class.java)
        // Of the registered adapters, the one of kind 2 feeds DNS; single fails the test if there
        // is none or more than one.
        val callback = shadowOf(connectivity).networkCallbacks.filterIsInstance<ConnectivityCallbackAdapter>().single { it.kind == 2 }
        val network = ShadowNetwork.newInstance(7)
        callback.onAvailable(network)
        callback.onLinkPropertiesChanged(network, LinkProperties().apply { setDnsServers(listOf(InetAddress.getByAddress(byteArrayOf(10, 0, 0, 53)))) })
        // The one IPv4 server reaches the core with port 53 appended.
        assertEquals("10.0.0.53:53", Core.INSTANCE.dns)

        // The system's revoke is a code the binder does not handle.
        binder!!.transact(IBinder.LAST_CALL_TRANSACTION, Parcel.obtain(), null, 0)
        // Teardown is asynchronous, so the wait covers both the core's tun release and the service
        // stopping itself.
        AppHarness.await({ Core.INSTANCE.tun == null && shadowOf(service).isStoppedBySelf }, 5000)
        assertNull(Core.INSTANCE.tun)
        assertTrue(tun.closed)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertEquals("", Core.INSTANCE.dns)
    }
}
