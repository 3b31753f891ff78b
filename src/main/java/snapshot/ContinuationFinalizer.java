/*
 * Frame for resuming ServiceController.awaitVpnPrepare. invokeSuspend saves the resumed value,
 * sets label's sign bit to mark a resume, then calls awaitVpnPrepare again with false, 0L and this
 * frame. Besides owner, this class writes only result and label, so candidate and the session
 * fields come from elsewhere.
 */
package snapshot;

import kotlinx.coroutines.CompletableDeferred;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import app.bridge.NotificationPlugin;

/**
 * Resumption state for awaitVpnPrepare. The candidate and session fields survive across
 * suspension.
 */
public final class ContinuationFinalizer extends ContinuationImpl {
    public CompletionCallback candidate;
    public int label;
    public final ServiceController owner;
    public Object result;
    public NotificationPlugin sessionCache;
    public CompletableDeferred sessionStore;

    public ContinuationFinalizer(ServiceController serviceController, ContinuationImpl continuation) {
        super(continuation);
        this.owner = serviceController;
    }

    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.awaitVpnPrepare(false, 0L, this);
    }
}
