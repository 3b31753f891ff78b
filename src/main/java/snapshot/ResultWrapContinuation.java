package snapshot;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ResultWrapContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final CoreBridge this$0;

    public ResultWrapContinuation(CoreBridge coreBridge, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = coreBridge;
    }

    /**
     * The suspension marker is returned unwrapped. Any other applyConfig result comes back
     * already boxed as a kotlin.Result.
     */
    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        Object applyConfig = this.this$0.applyConfig(null, this);
        return applyConfig == CoroutineSingletons.COROUTINE_SUSPENDED ? applyConfig : applyConfig;
    }
}
