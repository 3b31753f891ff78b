package snapshot;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ContinuationWrap extends ContinuationImpl {
    public final CoreBridge bridge;
    public int label;
    public Object result;

    public ContinuationWrap(CoreBridge coreBridge, ContinuationImpl continuation) {
        super(continuation);
        this.bridge = coreBridge;
    }

    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        Object outcome = this.bridge.collectEvents(null, null, this);
        // The suspend marker must pass through unwrapped. A finished result comes back already
        // boxed as a kotlin.Result.
        if (outcome == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return outcome;
    }
}
