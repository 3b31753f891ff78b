/*
 * Frame for resuming resolveAttemptState: two Strings and a ServiceController are kept across
 * suspension, and invokeSuspend sets label's sign bit, then re-enters with null for both value
 * arguments.
 */
package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class LoadContinuation extends ContinuationImpl {
    public String L$0;
    public ServiceController L$1;
    public String L$2;
    public Object result;
    public int label;
    public final ServiceController this$0;

    public LoadContinuation(ServiceController serviceController, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = serviceController;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.resolveAttemptState(null, null, this);
    }
}
