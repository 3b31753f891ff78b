package snapshot;

import app.service.AckState;

/**
 * Resumes abortAttempt with both value arguments null. L$0 to L$2 keep the attempt, the AckState
 * and a J7.c_2.
 */
public final class ApplyContinuation extends k7.c_2 {
    public AttemptRecord L$0;
    public AckState L$1;
    public J7.c_2 L$2;
    public Object result;
    public int label;

    public ApplyContinuation(i7.c_2 continuation) {
        super(continuation);
    }

    @Override
    public final Object n(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // reads the controller singleton before the static call
        ServiceController controller = ServiceController.INSTANCE;
        return ServiceController.abortAttempt(null, null, this);
    }
}
