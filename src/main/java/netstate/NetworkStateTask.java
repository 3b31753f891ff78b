/*
 * A Runnable that carries one availability value to the adapter's owner callback, so the report
 * can be queued and run later.
 */
package netstate;

import kotlin.jvm.functions.Function1;

import net.ixrino.ConnectivityCallbackAdapter;

/** Tells a kind-1 adapter's owner, a (Boolean) -> Unit, whether a network is available. */
public final class NetworkStateTask implements Runnable {
    private final ConnectivityCallbackAdapter adapter;
    /**
     * Captured at construction, so run always delivers this value and never a later state.
     */
    private final boolean available;

    public NetworkStateTask(ConnectivityCallbackAdapter adapter, boolean available) {
        this.adapter = adapter;
        this.available = available;
    }

    @Override
    public void run() {
        ((Function1) adapter.owner).invoke(available);
    }
}
