/*
 * Frame for resuming ServiceController.stop. invokeSuspend saves the resumed value in value, sets
 * step's sign bit to mark a resume, then calls stop again with this frame.
 */
package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resumption state for stop.
 */
public final class ContinuationSweep extends ContinuationImpl {
    public final ServiceController owner;
    public int step;
    public Object value;

    public ContinuationSweep(ServiceController serviceController, ContinuationImpl continuation) {
        super(continuation);
        this.owner = serviceController;
    }

    public final Object invokeSuspend(Object result) {
        this.value = result;
        this.step |= Integer.MIN_VALUE;
        return this.owner.stop(this);
    }
}
