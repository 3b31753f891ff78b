package snapshot;

import app.service.AckState;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

/**
 * Resumes sendAbort with both value arguments null. L$0 to L$2 keep the attempt, the AckState
 * and a Mutex.
 */
public final class ApplyContinuation extends ContinuationImpl {
    public Attempt L$0;
    public AckState L$1;
    public Mutex L$2;
    public Object result;
    public int label;

    public ApplyContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // reads the controller singleton before the static call
        ServiceController controller = ServiceController.INSTANCE;
        return ServiceController.sendAbort(null, null, this);
    }
}
