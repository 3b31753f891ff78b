package snapshot;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ResultWrapContinuation2 extends ContinuationImpl {
    public Object result;
    public int label;
    public final CoreBridge this$0;

    public ResultWrapContinuation2(CoreBridge coreBridge, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = coreBridge;
    }

    /**
     * The suspension marker passes through as is. Any other updateNotification result comes back
     * already boxed as a kotlin.Result.
     */
    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        Object updateNotification = this.this$0.updateNotification(null, this);
        return updateNotification == CoroutineSingletons.COROUTINE_SUSPENDED ? updateNotification : updateNotification;
    }
}
