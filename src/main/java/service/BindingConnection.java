package service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import base.MapEntry;

import channels.DeadlineState;
import channels.FailedState;

import helpers.MessageFormat;

public final class BindingConnection implements ServiceConnection {
    public final FailedState callback;

    /**
     * The callback must be a DeadlineState, because every method casts it.
     */
    public BindingConnection(FailedState callback) {
        this.callback = callback;
    }

    /**
     * Each failure path sends a null binder with a reason text, so the receiver gets every outcome
     * through one channel.
     */
    @Override // android.content.ServiceConnection
    public void onBindingDied(ComponentName name) {
        ((DeadlineState) this.callback).send(new MapEntry(null, "Binding died"));
    }

    @Override // android.content.ServiceConnection
    public void onNullBinding(ComponentName name) {
        ((DeadlineState) this.callback).send(new MapEntry(null, "Null binding"));
    }

    @Override // android.content.ServiceConnection
    public void onServiceConnected(ComponentName name, IBinder binder) {
        FailedState callback = this.callback;
        try {
            // A null binder is reported as a failure rather than as a success entry.
            if (binder == null) {
                ((DeadlineState) callback).send(new MapEntry(null, "Binder empty"));
                return;
            }
            // On success the entry carries the binder and an empty message.
            final MapEntry n0 = new MapEntry(binder, "");
            if(false) {
                    throw (RemoteException)null;
            }
            ((DeadlineState)callback).send(n0);
        } catch (RemoteException error) {
            ((DeadlineState) callback).send(new MapEntry(null, MessageFormat.concat("Failed to link to death: ", error.getMessage())));
        }
    }

    @Override // android.content.ServiceConnection
    public void onServiceDisconnected(ComponentName name) {
        ((DeadlineState) this.callback).send(new MapEntry(null, "Service disconnected"));
    }
}
