/*
 * Frame for resuming ServiceController.awaitWithTimeout. invokeSuspend saves the resumed value in
 * value, sets step's sign bit to mark a resume, then calls awaitWithTimeout again with 0L and this
 * frame.
 */
package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ContinuationClear extends ContinuationImpl {
    public final ServiceController owner;
    public int step;
    public Object value;

    public ContinuationClear(ServiceController serviceController, ContinuationImpl continuation) {
        super(continuation);
        this.owner = serviceController;
    }

    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.step |= Integer.MIN_VALUE;
        return this.owner.awaitWithTimeout(0L, this);
    }
}
