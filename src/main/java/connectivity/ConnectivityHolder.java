/*
 * Looks up the ConnectivityManager once at construction; transportsOf is static and turns a
 * capabilities object into names, one per matching transport. A network with Wi-Fi and VPN
 * transports, for example, yields ["wifi", "vpn"].
 */
package connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.util.ArrayList;

/** The connectivity manager, and a network's transports as the names the listener gets. */
public final class ConnectivityHolder {
    public final ConnectivityManager connectivityManager;

    public ConnectivityHolder(Context context) {
        this.connectivityManager = context.getSystemService(ConnectivityManager.class);
    }

    /** ["none"] without internet; else wifi, ethernet, vpn, mobile, bluetooth in that order, or ["other"]. */
    public static ArrayList<String> transportsOf(NetworkCapabilities caps) {
        ArrayList<String> list = new ArrayList<>();
        // Null capabilities, which ConnectivityManager gives for an unknown or absent network,
        // count as no internet.
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            list.add("none");
            return list;
        }
        // Wi-Fi Aware reports as wifi too; having both still adds one entry.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
            list.add("wifi");
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            list.add("ethernet");
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            list.add("vpn");
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            list.add("mobile");
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            list.add("bluetooth");
        }
        // Reached only with internet but none of the tested transports, so the returned list is
        // never empty.
        if (list.isEmpty()) {
            list.add("other");
        }
        return list;
    }
}
