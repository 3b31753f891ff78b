/*
 * Each run asks for the current active network's capabilities and passes its transport names to
 * owner.listener; with no active network the capabilities are null, and the listener gets
 * ["none"].
 */
package delayed;

import android.net.ConnectivityManager;

import connectivity.ConnectivityHolder;

import net.ixrino.NetworkMonitor;

/** Reads the active network again and hands its transports to the monitor's listener. */
public final class RetryTask implements Runnable {
    private final NetworkMonitor owner;

    /** kind is the tag of the merged task class; 5 is the only one used. */
    public RetryTask(NetworkMonitor owner, int kind) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ConnectivityManager manager = owner.connectivityHolder.connectivityManager;
        owner.listener.update(ConnectivityHolder.transportsOf(manager.getNetworkCapabilities(manager.getActiveNetwork())));
    }
}
