/*
 * Receives byte chunks over Binder and reassembles them per id. onTransact unmarshals transaction
 * 1 into an id, a chunk, a last-chunk flag and an optional ack binder, then calls deliver. deliver
 * appends the chunk to the list kept under that id in the shared listeners map and acknowledges
 * it. On the last chunk it joins the list with ChunkJoiner, passes the result to sink and drops
 * the id.
 */
package snapshot;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.service.AckInterface;
import app.service.AckProxy;
import app.service.UploadTarget;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import support.ChunkJoiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class EventBinder extends Binder implements UploadTarget {
    /**
     * Maps each id to the chunks received so far; an entry lives from its first chunk until its
     * last.
     */
    public final HashMap listeners;
    public final Function1 sink;

    public EventBinder(HashMap listeners, Function1 lambda) {
        super();
        this.listeners = listeners;
        this.sink = lambda;
        attachInterface(this, "com.mivario.clash.service.IEventInterface");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override // android.os.Binder
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        AckInterface ackInterface;
        // Only call codes 1 through 16777215 must carry the interface token; other codes skip the
        // check.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.mivario.clash.service.IEventInterface");
        }
        if (code == 1598968902) {
            reply.writeString("com.mivario.clash.service.IEventInterface");
            return true;
        }
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        // Fields are read as string, byte array, int flag, then strong binder, and this order must
        // match how the caller wrote them.
        String string = data.readString();
        byte[] byteArray = data.createByteArray();
        boolean z = data.readInt() != 0;
        IBinder strongBinder = data.readStrongBinder();
        if (strongBinder == null) {
            ackInterface = null;
        } else {
            IInterface queryLocalInterface = strongBinder.queryLocalInterface("com.mivario.clash.service.IAckInterface");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof AckInterface)) {
                // remote caller: wrap its binder in a proxy
                AckProxy ackProxy = new AckProxy();
                ackProxy.remote = strongBinder;
                ackInterface = ackProxy;
            } else {
                ackInterface = (AckInterface) queryLocalInterface;
            }
        }
        deliver(string, byteArray, z, ackInterface);
        return true;
    }

    @Override // app.service.UploadTarget
    public void deliver(String id, byte[] payload, boolean z, AckInterface ack) throws RemoteException {
        Intrinsics.checkNotNullParameter(id, "id");
        HashMap hashMap = this.listeners;
        Object obj = hashMap.get(id);
        if (obj == null) {
            hashMap.put(id, new ArrayList());
        }
        List list2 = (List) hashMap.get(id);
        if (list2 != null) {
            // A null chunk is stored as an empty array, so no null is put into the list.
            if (payload == null) {
                payload = new byte[0];
            }
            list2.add(payload);
        }
        // If ack throws, deliver exits before the last-chunk join, and the stored chunks stay
        // under id.
        if (ack != null) {
            ack.ack();
        }
        // the last chunk joins the collected parts and hands them on
        if (z) {
            List list = (List) hashMap.get(id);
            String joined = list != null ? ChunkJoiner.join(list) : null;
            this.sink.invoke(joined);
            // Removing the id lets a later stream reuse it from an empty list; for example, chunk
            // p1 and then chunk p2 with the flag set reach sink as one joined string.
            hashMap.remove(id);
        }
    }
}
