/*
 * Holds the saved locals of a coroutine frame that resumes
 * ServiceController.reportPrepareTerminal: key, mutex, an int code, the resumed result and state
 * bits.
 */
package snapshot;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

public final class ScopeContinuation extends ContinuationImpl {
    public String label;
    public String key;
    public Mutex lock;
    public int code;
    public Object result;
    public int state;

    public ScopeContinuation(Continuation completion) {
        super(completion);
    }

    // Stores the result, marks the frame as resumed and re-enters the suspended call.
    @Override
    public Object invokeSuspend(Object result) {
        this.result = result;
        // Only the sign bit is set, so the lower state bits are kept. reportPrepareTerminal then
        // gets null and zero for its own arguments, along with this frame.
        state |= 0x80000000;
        ServiceController m = ServiceController.instance;
        return ServiceController.reportPrepareTerminal(null, 0, null, this);
    }
}
