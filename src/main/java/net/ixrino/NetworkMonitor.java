/*
 * Reports the transports of the default network to a single NetworkListener. start registers a
 * kind 0 ConnectivityCallbackAdapter, which posts transport lists through the main-looper handler,
 * and also posts an initial snapshot of the active network. onReceive pushes a fresh snapshot
 * directly when a broadcast arrives, and onCancel unregisters the callback.
 */
package net.ixrino;

import connectivity.ConnectivityHolder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import tasks.PostTask;

import java.util.ArrayList;

import events.NetworkListener;
import events.NetworkSource;

public final class NetworkMonitor extends BroadcastReceiver implements NetworkSource {
    public final ConnectivityHolder connectivityHolder;
    public final Handler handler;
    public NetworkListener listener;
    /**
     * Null until start and again after onCancel, which uses it so the callback is unregistered
     * only once.
     */
    public ConnectivityCallbackAdapter networkCallback;

    public NetworkMonitor(Context context, ConnectivityHolder connectivityHolder) {
        this.connectivityHolder = connectivityHolder;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void onCancel() {
        ConnectivityCallbackAdapter connectivityCallbackAdapter = this.networkCallback;
        if (connectivityCallbackAdapter != null) {
            ((ConnectivityManager) this.connectivityHolder.connectivityManager).unregisterNetworkCallback(connectivityCallbackAdapter);
            this.networkCallback = null;
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        NetworkListener networkListener = this.listener;
        if (networkListener != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) this.connectivityHolder.connectivityManager;
            // The listener is called directly rather than through the handler, and the call is
            // skipped until start has set a listener.
            networkListener.update(ConnectivityHolder.transportsOf(connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork())));
        }
    }

    @Override
    public final void start(NetworkListener listener) {
        this.listener = listener;
        // The callback is registered before the snapshot is taken, so a change right after the
        // snapshot still reaches the listener through the callback.
        ConnectivityCallbackAdapter callback = this.networkCallback = new ConnectivityCallbackAdapter(this, 0);
        ConnectivityHolder connectivityHolder = this.connectivityHolder;
        ((ConnectivityManager) connectivityHolder.connectivityManager).registerDefaultNetworkCallback(callback);
        ConnectivityManager connectivityManager = (ConnectivityManager) connectivityHolder.connectivityManager;
        ArrayList transports = ConnectivityHolder.transportsOf(connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork()));
        Handler handler = this.handler;
        PostTask postTask = new PostTask(this, transports, 3);
        handler.post(postTask);
    }
}
