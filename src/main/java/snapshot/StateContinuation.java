/*
 * Holds the saved locals of a coroutine frame that resumes its owner's abandon method: an attempt,
 * key, mutex, the resumed result and flag bits.
 */
package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

public final class StateContinuation extends ContinuationImpl {
    public final ServiceController owner;
    public Attempt state;
    public String key;
    public Mutex lock;
    public Object result;
    public int flags;

    public StateContinuation(ServiceController owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    // Stores the result, marks the frame as resumed and re-enters the suspended call.
    @Override
    public Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the sign bit and leaves the other flag bits unchanged. abandon then gets null for
        // its first two arguments, along with this frame.
        flags |= 0x80000000;
        return owner.abandon(null, null, this);
    }
}
