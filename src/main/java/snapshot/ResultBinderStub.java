/*
 * Binder callback that completes a CompletableDeferred with a long sent by another process.
 * onTransact checks the interface token for user codes and answers INTERFACE_TRANSACTION with the
 * descriptor. On code 1 it reads one long and passes it to onResult; other codes go to Binder's
 * default handling.
 */
package snapshot;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import kotlinx.coroutines.CompletableDeferred;
import app.service.VpnCallback;

public final class ResultBinderStub extends Binder implements VpnCallback {
    public final CompletableDeferred resultSink;

    public ResultBinderStub(CompletableDeferred deferred) {
        this.resultSink = deferred;
        attachInterface(this, "com.mivario.clash.service.IResultInterface");
    }

    public IBinder asBinder() {
        return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.mivario.clash.service.IResultInterface");
        }
        if (code == IBinder.INTERFACE_TRANSACTION) {
            reply.writeString("com.mivario.clash.service.IResultInterface");
            return true;
        } else if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        } else {
            onResult(data.readLong());
            return true;
        }
    }

    public void onResult(long result) {
        // A result that arrives after the deferred is completed or cancelled is ignored. If two
        // results arrive in a row, only the first is delivered.
        if (this.resultSink.isActive()) {
            this.resultSink.complete(result);
        }
    }
}
