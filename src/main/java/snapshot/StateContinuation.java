package snapshot;

import frames.ContinuationFrame;
import locking.LockHandle;

public final class StateContinuation extends ContinuationFrame {
    public final ServiceController owner;
    /**
     * These fields hold values saved across a suspension; resume passes only this frame, not them.
     */
    public Attempt state;
    public String key;
    public LockHandle lock;
    public Object result;
    public int flags;

    public StateContinuation(ServiceController owner, ContinuationFrame completion) {
        super(completion);
        this.owner = owner;
    }

    // Stores the result, marks the frame as resumed and re-enters the suspended call.
    @Override
    public Object resume(Object result) {
        this.result = result;
        // Setting the top bit keeps the other flag bits as they were.
        flags |= 0x80000000;
        return owner.abandonAttempt(null, null, this);
    }
}
