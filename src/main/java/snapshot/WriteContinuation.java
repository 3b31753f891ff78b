package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

public final class WriteContinuation extends ContinuationImpl {
    public String L$0;
    public Mutex L$1;
    public Object result;
    public int label;
    public final ServiceController this$0;

    public WriteContinuation(ServiceController serviceController, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = serviceController;
    }

    /**
     * Resumes clearSnapshot with a null argument. L$0 and L$1 keep a String and a Mutex.
     */
    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.clearSnapshot(null, this);
    }
}
