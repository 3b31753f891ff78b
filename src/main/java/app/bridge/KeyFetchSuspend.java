package app.bridge;

import g4.i7_2;

import java.util.Arrays;
import java.util.Map;

import snapshot.KeyMissing;
import snapshot.KeyResult;
import snapshot.KeySuccessResult;
import snapshot.PermanentFailure;
import snapshot.SnapshotStore;
import snapshot.TransientFailure;

/**
 * Reads key, snapshotId, accountEpoch and keyAliasVersion from the call. It answers with a status
 * map: ok with bytes, or transient, permanent or keyMissing with a reason.
 */
public final class KeyFetchSuspend extends k7.h_2 implements r7.l_2 {
    public final w6.m_2 arguments;

    public KeyFetchSuspend(w6.m_2 callArguments, i7.c_2 completion) {
        super(1, completion);
        this.arguments = callArguments;
    }

    @Override
    public final Object a(Object obj) {
        return new KeyFetchSuspend(this.arguments, (i7.c_2) obj).n(e7.k.a);
    }

    @Override
    public final Object n(Object resultOrFailure) {
        Map response;
        i7_2.b(resultOrFailure);
        w6.m_2 call = this.arguments;
        byte[] keyBytes = (byte[]) call.a("key");
        String snapshotId = (String) call.a("snapshotId");
        // accountEpoch is read as any Number, so either integer width from the channel is accepted
        // and then widened to long.
        Number number = (Number) call.a("accountEpoch");
        Long accountEpoch = number != null ? Long.valueOf(number.longValue()) : null;
        Integer keyAliasVersion = (Integer) call.a("keyAliasVersion");
        // A missing or empty argument, or a negative epoch, is reported as transient "bad
        // arguments" instead of throwing. An epoch of 0 is accepted.
        if (keyBytes == null || keyBytes.length == 0 || snapshotId == null || snapshotId.length() == 0 || accountEpoch == null || accountEpoch.longValue() < 0 || keyAliasVersion == null) {
            return f7.v_2.c(new e7.e_2("status", "transient"), new e7.e_2("reason", "bad arguments"));
        }
        try {
            KeyResult keyResult = SnapshotStore.INSTANCE.wrap(keyBytes, snapshotId, accountEpoch.longValue(), keyAliasVersion.intValue());
            if (keyResult instanceof KeySuccessResult) {
                response = f7.v_2.c(new e7.e_2("status", "ok"), new e7.e_2("bytes", ((KeySuccessResult) keyResult).bytes));
            } else if (keyResult instanceof TransientFailure) {
                response = f7.v_2.c(new e7.e_2("status", "transient"), new e7.e_2("reason", ((TransientFailure) keyResult).reason));
            } else if (keyResult instanceof PermanentFailure) {
                response = f7.v_2.c(new e7.e_2("status", "permanent"), new e7.e_2("reason", ((PermanentFailure) keyResult).reason));
            } else {
                // Any KeyResult subtype not listed above throws instead of producing a map.
                if (!(keyResult instanceof KeyMissing)) {
                    throw new B7.q_2();
                }
                response = f7.v_2.c(new e7.e_2("status", "keyMissing"), new e7.e_2("reason", ((KeyMissing) keyResult).reason));
            }
            return response;
        } finally {
            // The key array is zeroed whether wrap returns or throws, so it no longer holds key
            // material afterwards.
            Arrays.fill(keyBytes, 0, keyBytes.length, (byte) 0);
        }
    }
}
