/*
 * Tests NetworkMonitor, which reports the transports of the default network as lists of names. It
 * also covers the name mapping in ConnectivityHolder and the main-thread posting of a kind 1
 * callback adapter. Reports arrive through the main looper, so each check first idles it. Lost
 * networks are reported after a delay, which the test steps through in fixed slices.
 */
package net.ixrino;

import static android.net.NetworkCapabilities.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import connectivity.ConnectivityHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);

    /**
     * Builds capabilities with only the given transports and, when asked, the internet capability,
     * which transportsOf requires before naming any transport.
     */
    private static NetworkCapabilities caps(boolean internet, int... transports) {
        NetworkCapabilities.Builder builder = new NetworkCapabilities.Builder();
        if (internet) builder.addCapability(NET_CAPABILITY_INTERNET);
        for (int t : transports) builder.addTransportType(t);
        return builder.build();
    }

    @Test
    public void reportsDefaultNetworkTransportsUntilCancelled() {
        Network active = cm.getActiveNetwork();
        shadowOf(cm).setNetworkCapabilities(active, caps(true, TRANSPORT_WIFI));
        NetworkMonitor monitor = new NetworkMonitor(app, new ConnectivityHolder(app));
        List<List<String>> updates = new ArrayList<>();
        monitor.start(updates::add);
        // Idling delivers the first report, taken from the active network's wifi capabilities.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Arrays.asList("wifi")), updates);
        ConnectivityCallbackAdapter callback = monitor.networkCallback;
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(callback));

        // The host delivers the change to the registered callback.
        shadowOf(cm).setNetworkCapabilities(active, caps(true, TRANSPORT_WIFI, TRANSPORT_VPN));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("wifi", "vpn"), updates.get(updates.size() - 1));
        int count = updates.size();

        // A loss is reported from the active network half a second later.
        shadowOf(cm).setNetworkCapabilities(active, null);
        // The capabilities are cleared first so that the delayed report reads null capabilities,
        // which map to none.
        callback.onLost(active);
        // Nothing is reported at 400 ms and the report has landed by 500 ms, which places the loss
        // delay between the two.
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
        assertEquals(count, updates.size());
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("none"), updates.get(count));

        monitor.onCancel();
        assertFalse(shadowOf(cm).getNetworkCallbacks().contains(callback));
    }

    @Test
    public void transportNames() {
        assertEquals(Arrays.asList("none"), ConnectivityHolder.transportsOf(null));
        assertEquals(Arrays.asList("none"), ConnectivityHolder.transportsOf(caps(false, TRANSPORT_WIFI)));
        // Internet with no listed transport is other, and wifi aware counts as wifi.
        assertEquals(Arrays.asList("other"), ConnectivityHolder.transportsOf(caps(true)));
        assertEquals(Arrays.asList("wifi"), ConnectivityHolder.transportsOf(caps(true, TRANSPORT_WIFI_AWARE)));
        // Names come out in a fixed order, not in the order the transports were added.
        assertEquals(Arrays.asList("wifi", "ethernet", "vpn", "mobile", "bluetooth"), ConnectivityHolder.transportsOf(
                caps(true, TRANSPORT_BLUETOOTH, TRANSPORT_CELLULAR, TRANSPORT_VPN, TRANSPORT_ETHERNET, TRANSPORT_WIFI)));
    }

    @Test
    public void kindOnePostsAvailabilityOnTheMainThread() {
        List<Boolean> states = new ArrayList<>();
        Function1<Boolean, Unit> owner = available -> {
            states.add(available);
            return Unit.INSTANCE;
        };
        // A kind 1 adapter passes a boolean availability to its owner.
        ConnectivityCallbackAdapter callback = new ConnectivityCallbackAdapter(owner, 1);
        callback.onAvailable(ShadowNetwork.newInstance(5));
        callback.onLost(ShadowNetwork.newInstance(5));
        // Both events are queued on the main looper and arrive, in order, only when it is idled.
        assertTrue(states.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true, false), states);
    }
}
