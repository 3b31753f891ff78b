/*
 * Receives attempt reports over Binder and hands each one to a coroutine launched on
 * AppHolder.instance. onTransact checks the interface token, then sends code 1 to
 * reportAttemptFailure and code 2 to reportAttempt, reading the parcel fields in the order the
 * sender wrote them. Before launching, reportAttempt may claim the commit of
 * ServiceController.currentAttempt, and it passes the launched DelayedStartAction whether this
 * call made that claim.
 */
package snapshot;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import service.AppHolder;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.jvm.internal.Intrinsics;
import app.service.EventSink;
import app.service.Outcome;

public final class AttemptAckStub extends Binder implements EventSink {
    public IBinder asBinder() {
        return this;
    }

    public void reportAttempt(int outcomeId, String attemptId, String reason, boolean fromSession) {
        Intrinsics.checkNotNullParameter(attemptId, "attemptId");
        Intrinsics.checkNotNullParameter(reason, "reason");
        // The time is read once, before the commit check, so tryCommit and the launched action
        // receive the same timestamp.
        long acknowledgedAt = System.currentTimeMillis();
        Attempt handle = ServiceController.currentAttempt;
        // The claim is made only when every condition holds: the report came from the session, the
        // outcome is Success, a current attempt exists, and its id matches. tryCommit is evaluated
        // last, so a report that is stale or does not match never calls it.
        boolean ownsCommit = fromSession && outcomeId == Outcome.Success.ordinal() && handle != null && Intrinsics.areEqual(handle.attemptId, attemptId) && handle.tryCommit(acknowledgedAt);
        BuildersKt.launch(AppHolder.instance, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new DelayedStartAction(attemptId, fromSession, outcomeId, reason, ownsCommit, acknowledgedAt));
    }

    public void reportAttemptFailure(int errorId, String attemptId, String reason) {
        Intrinsics.checkNotNullParameter(attemptId, "attemptId");
        Intrinsics.checkNotNullParameter(reason, "reason");
        BuildersKt.launch(AppHolder.instance, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StartAction(attemptId, errorId, reason));
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only user codes 1 through 0xFFFFFF carry the interface token; system codes such as
        // INTERFACE_TRANSACTION are not checked.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.mivario.clash.service.IAttemptAckInterface");
        }
        if (code == IBinder.INTERFACE_TRANSACTION) {
            reply.writeString("com.mivario.clash.service.IAttemptAckInterface");
            return true;
        } else if (code == 1) {
            // The wire order is attempt id, then error id, then reason, so the id is read into a
            // local first to match the method's argument order.
            String attemptId = data.readString();
            reportAttemptFailure(data.readInt(), attemptId, data.readString());
            return true;
        } else if (code != 2) {
            return super.onTransact(code, data, reply, flags);
        } else {
            String str = data.readString();
            // The boolean travels as an int, and any nonzero value reads as true.
            boolean z = data.readInt() != 0;
            reportAttempt(data.readInt(), str, data.readString(), z);
            return true;
        }
    }
}
