package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import locks.LockHandle;

/**
 * Resumption state for onRemoteLost. The key and lock are kept across suspension.
 */
public final class ContinuationLookup extends ContinuationImpl {
    public String key;
    public LockHandle lock;
    public final ServiceController owner;
    public int label;
    public Object result;

    public ContinuationLookup(ServiceController serviceController, ContinuationImpl continuation) {
        super(continuation);
        this.owner = serviceController;
    }

    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The high bit marks a resumed call.
        this.label |= Integer.MIN_VALUE;
        return this.owner.onRemoteLost(null, this);
    }
}
