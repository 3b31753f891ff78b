package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.sync.Mutex;

/**
 * Resumes runLegacyStop. L$0 to L$2 and J$0 hold values kept across suspension, and label's sign
 * bit is set on every resume.
 */
public final class ClearContinuation extends ContinuationImpl {
    public CompletableDeferred L$0;
    public Object L$1;
    public Mutex L$2;
    public long J$0;
    public Object result;
    public int label;
    public final ServiceController this$0;

    public ClearContinuation(ServiceController serviceController, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = serviceController;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.runLegacyStop(null, this);
    }
}
