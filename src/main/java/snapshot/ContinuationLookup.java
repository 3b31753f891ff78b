/*
 * Frame for resuming ServiceController.onRemoteLost. invokeSuspend saves the resumed value, sets
 * label's sign bit to mark a resume, then calls onRemoteLost again with null and this frame. This
 * class never writes key or lock.
 */
package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

public final class ContinuationLookup extends ContinuationImpl {
    public String key;
    public Mutex lock;
    public final ServiceController owner;
    public int label;
    public Object result;

    public ContinuationLookup(ServiceController serviceController, ContinuationImpl continuation) {
        super(continuation);
        this.owner = serviceController;
    }

    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.onRemoteLost(null, this);
    }
}
