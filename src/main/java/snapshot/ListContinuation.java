/*
 * Frame for resuming ServiceController.getRunTime: it holds the resumed value, a label whose sign
 * bit is set on each resume, and the controller to re-enter.
 */
package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

public final class ListContinuation extends ContinuationImpl {
    public Mutex L$0;
    public Object result;
    public int label;
    public final ServiceController this$0;

    public ListContinuation(ServiceController serviceController, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = serviceController;
    }

    /**
     * Re-enters getRunTime with only this continuation. L$0 holds a Mutex across suspension.
     */
    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.getRunTime(this);
    }
}
