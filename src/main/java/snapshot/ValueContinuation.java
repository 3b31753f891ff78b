package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ValueContinuation extends ContinuationImpl {
    public final ServiceController owner;
    public Object value;
    public int flags;

    public ValueContinuation(ServiceController owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    // Stores the result, marks the frame as resumed and re-enters the suspended call.
    @Override
    public Object invokeSuspend(Object value) {
        this.value = value;
        // The top bit flags the resume while keeping the other flag bits; planStart receives
        // only this frame.
        flags |= 0x80000000;
        return owner.planStart(this);
    }
}
