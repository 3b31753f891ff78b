/*
 * Frame for resuming CoreBridge.tryStart. invokeSuspend saves the resumed value, sets label's sign
 * bit to mark a resume, then calls tryStart again with null arguments and this frame.
 */
package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ContinuationAttach extends ContinuationImpl {
    public final CoreBridge bridge;
    public int label;
    public Object result;

    public ContinuationAttach(CoreBridge coreBridge, ContinuationImpl continuation) {
        super(continuation);
        this.bridge = coreBridge;
    }

    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.bridge.tryStart(null, null, this);
    }
}
