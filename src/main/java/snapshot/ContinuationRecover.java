/*
 * Frame for resuming ServiceController.reportFinishFailure. invokeSuspend saves the resumed value
 * in result, sets step's sign bit to mark a resume, then calls reportFinishFailure again with two
 * nulls and this frame. Besides owner, this class writes only result and step.
 */
package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resumption state for reportFinishFailure. It holds the snapshot value across suspension.
 */
public final class ContinuationRecover extends ContinuationImpl {
    public final ServiceController owner;
    public Object result;
    public int step;
    public SnapshotValue value;

    public ContinuationRecover(ServiceController serviceController, ContinuationImpl continuation) {
        super(continuation);
        this.owner = serviceController;
    }

    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.step |= Integer.MIN_VALUE;
        return this.owner.reportFinishFailure(null, null, this);
    }
}
