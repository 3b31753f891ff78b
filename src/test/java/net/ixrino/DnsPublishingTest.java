/*
 * Tests how a ServiceContext publishes the DNS servers of its preferred network as one
 * comma-separated string of host:port entries. The context registers a connectivity callback when
 * created. The tests find that callback, feed it networks by hand and read what reached the sink.
 * They cover which network wins, lingering deadlines run by the main looper, cleanup on close, and
 * the rule that only the newest context owns the shared DeadlineState.
 */
package net.ixrino;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.service2.ServiceContext;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;

import service.DeadlineState;

@RunWith(RobolectricTestRunner.class)
public class DnsPublishingTest {
    private final ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    private final List<String> published = new ArrayList<>();
    private ServiceContext context;

    /**
     * Creating the context registers its callback, found by its owner field; null means none was
     * registered. Each call overwrites context, so a test that starts two must keep the older one
     * itself.
     */
    private NetworkCallback start(List<String> sink) {
        context = new ServiceContext(RuntimeEnvironment.getApplication(), value -> {
            sink.add(value);
            return kotlin.Unit.INSTANCE;
        });
        for (NetworkCallback c : shadowOf(cm).getNetworkCallbacks()) {
            if (c instanceof ConnectivityCallbackAdapter && ((ConnectivityCallbackAdapter) c).owner == context) return c;
        }
        return null;
    }

    private Network network(int id, int transport, NetworkCallback callback, String... dns) throws Exception {
        Network network = ShadowNetwork.newInstance(id);
        // The transport is set before onAvailable and the DNS list arrives only afterwards, so a
        // network that wins on arrival first publishes an empty string.
        shadowOf(cm).setNetworkCapabilities(network, new NetworkCapabilities.Builder().addTransportType(transport).build());
        callback.onAvailable(network);
        List<InetAddress> servers = new ArrayList<>();
        for (String s : dns) servers.add(InetAddress.getByName(s));
        LinkProperties lp = new LinkProperties();
        lp.setDnsServers(servers);
        callback.onLinkPropertiesChanged(network, lp);
        return network;
    }

    @Test
    public void publishesPreferredNetworksDnsUntilClosed() throws Exception {
        NetworkCallback callback = start(published);
        network(100, NetworkCapabilities.TRANSPORT_CELLULAR, callback, "10.0.0.1");
        Network wifi = network(101, NetworkCapabilities.TRANSPORT_WIFI, callback, "192.168.1.1", "2001:4860:4860::8888");
        // A winning network publishes "" until its link properties come.
        assertEquals(Arrays.asList("10.0.0.1:53", "", "192.168.1.1:53,[2001:4860:4860:0:0:0:0:8888]:53"), published);

        // A scoped IPv6 server keeps its scope id.
        LinkProperties lp = new LinkProperties();
        lp.setDnsServers(Arrays.asList(Inet6Address.getByAddress(null, InetAddress.getByName("fe80::1").getAddress(), 3)));
        callback.onLinkPropertiesChanged(wifi, lp);
        assertEquals("[fe80:0:0:0:0:0:0:1%3]:53", published.get(3));

        callback.onLost(wifi);
        // Losing wifi falls back to cellular, whose servers were kept.
        assertEquals("10.0.0.1:53", published.get(4));

        context.close();
        // Closing publishes an empty string, unregisters the callback and leaves DeadlineState
        // without an owner, so a late onLost publishes nothing more.
        assertEquals("", published.get(5));
        assertFalse(shadowOf(cm).getNetworkCallbacks().contains(callback));
        callback.onLost(ShadowNetwork.newInstance(100));
        assertEquals(6, published.size());
        assertEquals(0, DeadlineState.INSTANCE.currentOwner);
    }

    @Test
    public void preferenceTiesAndLinger() throws Exception {
        NetworkCallback callback = start(published);
        Network wifi = network(1, NetworkCapabilities.TRANSPORT_WIFI, callback, "192.168.1.1");
        network(2, NetworkCapabilities.TRANSPORT_WIFI, callback, "192.168.2.1");
        Network cell = network(3, NetworkCapabilities.TRANSPORT_CELLULAR, callback, "10.0.0.1");
        // On a tie the network tracked first wins.
        assertEquals("192.168.1.1:53", published.get(published.size() - 1));
        // A better priority wins.
        callback.onCapabilitiesChanged(cell, new NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET).build());
        // Ethernet ranks above wifi, so relabelling the cellular network as ethernet makes it win,
        // and relabelling it cellular hands the win back to the first wifi.
        assertEquals("10.0.0.1:53", published.get(published.size() - 1));
        callback.onCapabilitiesChanged(cell, new NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build());
        assertEquals("192.168.1.1:53", published.get(published.size() - 1));

        // A lingering network scores 10 more until its deadline; the timer then republishes it.
        callback.onLosing(wifi, 3000);
        // With 10 added to its score, the first wifi drops behind the second.
        assertEquals("192.168.2.1:53", published.get(published.size() - 1));
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertEquals("192.168.2.1:53", published.get(published.size() - 1));
        // At 3100 ms the 3000 ms deadline has passed, so the timer republishes the first wifi and
        // its job leaves the registry.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("192.168.1.1:53", published.get(published.size() - 1));
        assertTrue(context.jobRegistry.jobs.isEmpty());

        // A network lost while lingering takes its timer with it.
        callback.onLosing(wifi, 3000);
        assertEquals(1, context.jobRegistry.jobs.size());
        callback.onLost(wifi);
        assertTrue(context.jobRegistry.jobs.isEmpty());
        int count = published.size();
        // Running well past the old deadline publishes nothing more, so the timer was cancelled
        // along with the network.
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertEquals(count, published.size());
        assertEquals("192.168.2.1:53", published.get(count - 1));
        context.close();
    }

    @Test
    public void onlyTheNewestPublisherOwnsTheSignal() throws Exception {
        NetworkCallback older = start(published);
        ServiceContext olderContext = context;
        List<String> newerPublished = new ArrayList<>();
        NetworkCallback newer = start(newerPublished);
        // The same network is fed to both callbacks, yet only the newer context's sink receives
        // anything.
        network(7, NetworkCapabilities.TRANSPORT_WIFI, older, "192.168.1.1");
        network(7, NetworkCapabilities.TRANSPORT_WIFI, newer, "192.168.1.1");
        assertEquals(Arrays.asList(), published);
        assertEquals(Arrays.asList("192.168.1.1:53"), newerPublished);

        // The older one's close neither clears the newer one's DNS nor releases its ownership.
        olderContext.close();
        assertEquals(Arrays.asList(), published);
        // Ownership stays with the newer publisher's id, and closing that one returns currentOwner
        // to 0 and publishes the empty string.
        assertEquals(context.dnsPublisher.ownerId, DeadlineState.INSTANCE.currentOwner);
        context.close();
        assertEquals("", newerPublished.get(1));
        assertEquals(0, DeadlineState.INSTANCE.currentOwner);
    }
}
