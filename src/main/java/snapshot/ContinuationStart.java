/*
 * Frame for resuming the static ServiceController.dispatchPrepare. invokeSuspend saves the resumed
 * value, sets label's sign bit to mark a resume, then calls dispatchPrepare again with two nulls
 * and this frame. This class never writes attempt, ackState or lock.
 */
package snapshot;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;
import app.service.AckState;

public final class ContinuationStart extends ContinuationImpl {
    public Attempt attempt;
    public AckState ackState;
    public Mutex lock;
    public int label;
    public Object result;

    public ContinuationStart(Continuation continuation) {
        super(continuation);
    }

    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        ServiceController serviceController = ServiceController.instance;
        return ServiceController.dispatchPrepare(null, null, this);
    }
}
