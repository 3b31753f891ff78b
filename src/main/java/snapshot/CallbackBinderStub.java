/*
 * Collects a payload sent in chunks over Binder and, after the chunk flagged last, passes the
 * joined bytes to onComplete. onTransact decodes each code-1 call into the bytes, the last flag
 * and an optional acknowledgement binder. deliver then appends the chunk to the shared chunks list
 * and acknowledges it. The list holds every chunk received so far, in arrival order.
 */
package snapshot;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;
import app.service.AckInterface;
import app.service.AckProxy;
import app.service.ChunkSink;
import support.ChunkJoiner;

public final class CallbackBinderStub extends Binder implements ChunkSink {
    public final ArrayList chunks;
    public final Function1 onComplete;

    public CallbackBinderStub(ArrayList chunks, Function1 onComplete) {
        this.chunks = chunks;
        this.onComplete = onComplete;
        attachInterface(this, "com.mivario.clash.service.ICallbackInterface");
    }

    public IBinder asBinder() {
        return this;
    }

    public void deliver(byte[] data, boolean last, AckInterface ack) throws RemoteException {
        // A null payload is stored as an empty array, so the list never holds null.
        byte[] dataOrEmpty = data == null ? new byte[0] : data;
        this.chunks.add(dataOrEmpty);
        // The acknowledgement goes out before onComplete runs, so it is sent even if the callback
        // throws.
        if (ack != null) {
            ack.ack();
        }
        if (last) {
            Function1 callback = this.onComplete;
            // With no callback, the last chunk is still stored and acknowledged, but nothing is
            // joined.
            if (callback != null) {
                callback.invoke(ChunkJoiner.join(this.chunks));
            }
        }
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.mivario.clash.service.ICallbackInterface");
        }
        if (code == IBinder.INTERFACE_TRANSACTION) {
            reply.writeString("com.mivario.clash.service.ICallbackInterface");
            return true;
        } else if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        } else {
            byte[] payload = data.createByteArray();
            boolean last = data.readInt() != 0;
            AckInterface ack;
            IBinder readStrongBinder = data.readStrongBinder();
            // A null binder means no acknowledgement is sent for this chunk.
            if (readStrongBinder == null) {
                ack = null;
            } else {
                // A binder in this process returns its own object here. Otherwise calls go through
                // an AckProxy that wraps the remote binder.
                IInterface findInterface = readStrongBinder.queryLocalInterface("com.mivario.clash.service.IAckInterface");
                if (findInterface == null || !(findInterface instanceof AckInterface)) {
                    AckProxy proxy = new AckProxy();
                    proxy.remote = readStrongBinder;
                    ack = proxy;
                } else {
                    ack = (AckInterface) findInterface;
                }
            }
            deliver(payload, last, ack);
            return true;
        }
    }
}
