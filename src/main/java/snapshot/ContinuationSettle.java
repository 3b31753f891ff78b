/*
 * Frame for resuming CoreBridge.measureDelay. invokeSuspend saves the resumed value, sets label's
 * sign bit to mark a resume, then calls measureDelay again with this frame.
 */
package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ContinuationSettle extends ContinuationImpl {
    public final CoreBridge bridge;
    public int label;
    public Object result;

    public ContinuationSettle(CoreBridge coreBridge, ContinuationImpl continuation) {
        super(continuation);
        this.bridge = coreBridge;
    }

    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.bridge.measureDelay(this);
    }
}
