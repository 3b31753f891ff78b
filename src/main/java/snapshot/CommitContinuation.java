/*
 * Frame for resuming CoreBridge.startVpn: invokeSuspend records the resumed value, sets label's
 * sign bit, and re-enters startVpn with null for all four value arguments and this frame.
 */
package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class CommitContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final CoreBridge this$0;

    public CommitContinuation(CoreBridge coreBridge, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = coreBridge;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.startVpn(null, null, null, null, this);
    }
}
