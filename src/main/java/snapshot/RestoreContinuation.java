/*
 * Frame for resuming abortPending: a String and a Mutex are kept across suspension, and
 * invokeSuspend sets label's sign bit, then re-enters with null for the value argument.
 */
package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

public final class RestoreContinuation extends ContinuationImpl {
    public String L$0;
    public Mutex L$1;
    public Object result;
    public int label;
    public final ServiceController this$0;

    public RestoreContinuation(ServiceController serviceController, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = serviceController;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.abortPending(null, this);
    }
}
