/*
 * Frame for resuming CoreBridge.getTrafficBytes: invokeSuspend stores the resumed value in result,
 * sets label's sign bit, then re-enters that method with this frame.
 */
package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class CheckContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final CoreBridge this$0;

    public CheckContinuation(CoreBridge coreBridge, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = coreBridge;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.getTrafficBytes(this);
    }
}
