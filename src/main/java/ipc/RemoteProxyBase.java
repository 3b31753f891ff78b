/*
 * Base class for binder client proxies. A subclass gets a parcel from obtainParcel, writes its
 * arguments, and passes the parcel to transact with a transaction code. It then reads results from
 * the reply and recycles it. Writing the descriptor first lets the remote stub check which
 * interface the caller expects.
 */
package ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Client side of a binder interface: parcels with its token, transactions that rethrow remote errors. */
public class RemoteProxyBase implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    /** stubVersion is the remote stub's version; the calls do not depend on it. */
    public RemoteProxyBase(IBinder remote, String descriptor, int stubVersion) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /** A parcel that starts with the interface token. */
    protected Parcel obtainParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /** Sends data (recycled here) and returns the reply, which the caller recycles. */
    protected Parcel transact(Parcel data, int code) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // Flag 0 makes a synchronous call that blocks until the reply arrives.
            remote.transact(code, data, reply, 0);
            // If the remote side wrote an exception into the reply, readException rethrows it
            // here.
            reply.readException();
        } finally {
            // data is recycled whether or not the call succeeded, so callers must not touch it
            // after transact.
            data.recycle();
        }
        return reply;
    }
}
