/*
 * Frame for resuming ServiceController.dispatchCommit. invokeSuspend saves the resumed value, sets
 * label's sign bit to mark a resume, then calls dispatchCommit again with null and this frame.
 * Besides owner, this class writes only result and label.
 */
package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resumption state for dispatchCommit. It holds the attempt across suspension.
 */
public final class ContinuationRelease extends ContinuationImpl {
    public Attempt attempt;
    public int label;
    public final ServiceController owner;
    public Object result;

    public ContinuationRelease(ServiceController serviceController, ContinuationImpl continuation) {
        super(continuation);
        this.owner = serviceController;
    }

    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.dispatchCommit(null, this);
    }
}
