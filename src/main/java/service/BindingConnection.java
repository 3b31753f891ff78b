/*
 * Turns service binding callbacks into Pair messages on a coroutine channel. A connected binder is
 * sent as the binder with an empty string, and each failure or disconnect is sent as a null binder
 * with a short reason text. trySendBlocking lets these non-suspending callbacks push into the
 * channel, blocking the calling thread if the channel is full.
 */
package service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import kotlin.Pair;

import kotlinx.coroutines.channels.ChannelsKt;
import kotlinx.coroutines.channels.SendChannel;
import kotlinx.coroutines.channels.ProducerScope;

public final class BindingConnection implements ServiceConnection {
    public final ProducerScope callback;

    /**
     * The callback must be a SendChannel, because every method casts it.
     */
    public BindingConnection(ProducerScope callback) {
        this.callback = callback;
    }

    @Override // android.content.ServiceConnection
    public void onBindingDied(ComponentName name) {
        // Binding-died and null-binding differ from each other only in the reason text, so
        // consumers must compare the string to tell them apart.
        ChannelsKt.trySendBlocking((SendChannel) this.callback, new Pair(null, "Binding died"));
    }

    @Override // android.content.ServiceConnection
    public void onNullBinding(ComponentName name) {
        ChannelsKt.trySendBlocking((SendChannel) this.callback, new Pair(null, "Null binding"));
    }

    @Override // android.content.ServiceConnection
    public void onServiceConnected(ComponentName name, IBinder binder) {
        ProducerScope callback = this.callback;
        try {
            // A null binder is sent as an error message rather than a connection, so receivers can
            // take a non-null first element as success.
            if (binder == null) {
                ChannelsKt.trySendBlocking((SendChannel) callback, new Pair(null, "Binder empty"));
                return;
            }
            final Pair n0 = new Pair(binder, "");
            if(false) {
                    throw (RemoteException)null;
            }
            ChannelsKt.trySendBlocking((SendChannel) callback, n0);
        } catch (RemoteException error) {
            ChannelsKt.trySendBlocking((SendChannel) callback, new Pair(null, "Failed to link to death: " + error.getMessage()));
        }
    }

    @Override // android.content.ServiceConnection
    public void onServiceDisconnected(ComponentName name) {
        // A disconnect is reported in the same shape as a failure, which lets a receiver treat
        // losing the service like never getting it.
        ChannelsKt.trySendBlocking((SendChannel) this.callback, new Pair(null, "Service disconnected"));
    }
}
