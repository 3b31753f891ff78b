/*
 * Frame for resuming commitSnapshot: a String and a Candidate are kept across suspension, and
 * invokeSuspend sets label's sign bit, then re-enters with null for both value arguments.
 */
package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ReclaimContinuation extends ContinuationImpl {
    public String L$0;
    public Candidate L$1;
    public Object result;
    public int label;
    public final ServiceController this$0;

    public ReclaimContinuation(ServiceController serviceController, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = serviceController;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.commitSnapshot(null, null, this);
    }
}
