/*
 * Holds the saved locals of a coroutine frame that re-enters ServiceController.settleAttempt on
 * resume: key, mutex, retry flag, flags, deadline, result and state.
 */
package snapshot;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

public final class ProbeContinuation extends ContinuationImpl {
    public String label;
    public String key;
    public Mutex lock;
    public boolean retry;
    public int flags;
    public long deadline;
    public Object result;
    public int state;

    public ProbeContinuation(Continuation completion) {
        super(completion);
    }

    // Stores the result, marks the frame as resumed and re-enters the suspended call.
    @Override
    public Object invokeSuspend(Object result) {
        this.result = result;
        // OR-ing 0x80000000 sets only the sign bit, so the other state bits survive. settleAttempt
        // then receives null, false and zeros for its own arguments, plus this frame.
        state |= 0x80000000;
        ServiceController m = ServiceController.instance;
        return ServiceController.settleAttempt(null, false, 0, null, 0L, this);
    }
}
