/*
 * Second client proxy over the same Binder base. Each method writes the context wrapper and module
 * id into a fresh parcel, followed by version, flag or fallback fields. It then sends the parcel
 * under its own transaction code and reads a ModuleHandle from the reply's strong binder before
 * recycling the reply.
 */
package dynamite.loader;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import ipc.RemoteProxyBase;

import parcel.ParcelUtils;

import wrapper.ModuleHandle;
import wrapper.ObjectWrapper;

public final class DynamiteLoaderProxyV2 extends RemoteProxyBase {
    /**
     * Transaction code 2, carrying the context, module id and version.
     */
    public final ModuleHandle loadModule(ObjectWrapper context, String moduleId, int moduleVersion) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtils.writeWrapper(data, context);
        data.writeString(moduleId);
        data.writeInt(moduleVersion);
        Parcel reply = transact(data, 2);
        ModuleHandle result = ObjectWrapper.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    /**
     * Code 8; the fallback context is written last, after the version.
     */
    public final ModuleHandle loadModuleWithFallback(ObjectWrapper context, String moduleId, int moduleVersion, ObjectWrapper fallbackContext) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtils.writeWrapper(data, context);
        data.writeString(moduleId);
        data.writeInt(moduleVersion);
        ParcelUtils.writeWrapper(data, fallbackContext);
        Parcel reply = transact(data, 8);
        ModuleHandle result = ObjectWrapper.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    /**
     * Code 4, with the same three-field layout as loadModule.
     */
    public final ModuleHandle getModuleVersion(ObjectWrapper context, String moduleId, int moduleVersion) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtils.writeWrapper(data, context);
        data.writeString(moduleId);
        data.writeInt(moduleVersion);
        Parcel reply = transact(data, 4);
        ModuleHandle result = ObjectWrapper.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    public DynamiteLoaderProxyV2(IBinder iBinder, String descriptor, int stubVersion) {
        super(iBinder, descriptor, stubVersion);
    }

    /**
     * Code 7; the boolean travels as an int, 1 for true and 0 for false, followed by the long
     * flags.
     */
    public final ModuleHandle loadModuleWithFlags(ObjectWrapper context, String moduleId, boolean mode, long flags) throws RemoteException {
        Parcel data = obtainParcel();
        ParcelUtils.writeWrapper(data, context);
        data.writeString(moduleId);
        data.writeInt(mode ? 1 : 0);
        data.writeLong(flags);
        Parcel reply = transact(data, 7);
        ModuleHandle result = ObjectWrapper.asInterface(reply.readStrongBinder());
        reply.recycle();
        return result;
    }
}
