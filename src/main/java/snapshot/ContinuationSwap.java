/*
 * Frame for resuming ServiceController.handleStopServiceAction. invokeSuspend saves the resumed
 * value, sets label's sign bit to mark a resume, then calls handleStopServiceAction again with
 * this frame. Besides owner, this class writes only result and label; it never sets lock.
 */
package snapshot;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

/**
 * Resumption state for handleStopServiceAction. The lock is kept across suspension.
 */
public final class ContinuationSwap extends ContinuationImpl {
    public Mutex lock;
    public final ServiceController owner;
    public int label;
    public Object result;

    public ContinuationSwap(ServiceController serviceController, Continuation continuation) {
        super(continuation);
        this.owner = serviceController;
    }

    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.handleStopServiceAction(this);
    }
}
