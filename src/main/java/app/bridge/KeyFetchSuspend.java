/*
 * Suspend body that reads a key, a snapshot id, an account epoch and a key alias version from a
 * method call and passes them to SnapshotStore.wrap. It turns the KeyResult into a map holding a
 * status string plus either bytes or a reason. Bad arguments never throw; they come back as a
 * transient status. The key array is zeroed after wrap, whether wrap returns or throws.
 */
package app.bridge;


import java.util.Arrays;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;

import snapshot.KeyMissing;
import snapshot.KeyResult;
import snapshot.KeySuccessResult;
import snapshot.PermanentFailure;
import snapshot.SnapshotStore;
import snapshot.TransientFailure;

public final class KeyFetchSuspend extends SuspendLambda implements Function1<Object, Object> {
    public final MethodCall arguments;

    public KeyFetchSuspend(MethodCall callArguments, Continuation<Object> completion) {
        super(1, completion);
        this.arguments = callArguments;
    }

    @Override
    public final Object invoke(Object obj) {
        // Each invoke builds a fresh instance bound to the given continuation, so no state carries
        // from one call into another.
        return new KeyFetchSuspend(this.arguments, (Continuation<Object>) obj).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object resultOrFailure) {
        Map response;
        ResultKt.throwOnFailure(resultOrFailure);
        MethodCall call = this.arguments;
        byte[] keyBytes = (byte[]) call.argument("key");
        String snapshotId = (String) call.argument("snapshotId");
        // accountEpoch is read as any Number and widened to long, so either Integer or Long from
        // the channel is accepted; keyAliasVersion gets no such widening and must arrive as
        // Integer.
        Number number = (Number) call.argument("accountEpoch");
        Long accountEpoch = number != null ? Long.valueOf(number.longValue()) : null;
        Integer keyAliasVersion = (Integer) call.argument("keyAliasVersion");
        // Example: accountEpoch -1 or an empty snapshotId returns status transient with reason bad
        // arguments, and wrap is never called.
        if (keyBytes == null || keyBytes.length == 0 || snapshotId == null || snapshotId.length() == 0 || accountEpoch == null || accountEpoch.longValue() < 0 || keyAliasVersion == null) {
            return MapsKt.mapOf(new Pair("status", "transient"), new Pair("reason", "bad arguments"));
        }
        try {
            KeyResult keyResult = SnapshotStore.INSTANCE.wrap(keyBytes, snapshotId, accountEpoch.longValue(), keyAliasVersion.intValue());
            if (keyResult instanceof KeySuccessResult) {
                response = MapsKt.mapOf(new Pair("status", "ok"), new Pair("bytes", ((KeySuccessResult) keyResult).value));
            } else if (keyResult instanceof TransientFailure) {
                response = MapsKt.mapOf(new Pair("status", "transient"), new Pair("reason", ((TransientFailure) keyResult).reason));
            } else if (keyResult instanceof PermanentFailure) {
                response = MapsKt.mapOf(new Pair("status", "permanent"), new Pair("reason", ((PermanentFailure) keyResult).reason));
            } else {
                if (!(keyResult instanceof KeyMissing)) {
                    throw new NoWhenBranchMatchedException();
                }
                response = MapsKt.mapOf(new Pair("status", "keyMissing"), new Pair("reason", ((KeyMissing) keyResult).reason));
            }
            return response;
        } finally {
            // Runs only after the argument check, so keyBytes is non-null here; the array from the
            // call is overwritten in place even when wrap throws.
            Arrays.fill(keyBytes, 0, keyBytes.length, (byte) 0);
        }
    }
}
