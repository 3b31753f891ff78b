/*
 * Client proxy that sends module-load requests over a Binder and turns the strong binder in each
 * reply into a ModuleHandle through ObjectWrapper.asInterface.
 */
package dynamite.loader;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import ipc.RemoteProxyBase;

import parcel.ParcelUtils;

import wrapper.ModuleHandle;
import wrapper.ObjectWrapper;

public final class DynamiteLoaderProxyV1 extends RemoteProxyBase {
    public DynamiteLoaderProxyV1(IBinder iBinder, String descriptor, int stubVersion) {
        super(iBinder, descriptor, stubVersion);
    }

    /**
     * Writes the context, module id, version and last wrapper in that order and sends transaction
     * code 2; the reply is recycled once the binder has been read from it.
     */
    public final ModuleHandle loadModuleWithVersion(ObjectWrapper context, String moduleId, int apiVersion, ObjectWrapper unused) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtils.writeWrapper(data, context);
        data.writeString(moduleId);
        data.writeInt(apiVersion);
        ParcelUtils.writeWrapper(data, unused);
        Parcel reply = transact(data, 2);
        ModuleHandle result = ObjectWrapper.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    /**
     * Uses the same parcel layout as loadModuleWithVersion and differs only in transaction code 3,
     * so the remote side tells the two calls apart by the code alone.
     */
    public final ModuleHandle loadModuleWithFallbackV1(ObjectWrapper context, String moduleId, int apiVersion, ObjectWrapper unused) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtils.writeWrapper(data, context);
        data.writeString(moduleId);
        data.writeInt(apiVersion);
        ParcelUtils.writeWrapper(data, unused);
        Parcel reply = transact(data, 3);
        ModuleHandle result = ObjectWrapper.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }
}
