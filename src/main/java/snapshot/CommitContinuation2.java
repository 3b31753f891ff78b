package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

public final class CommitContinuation2 extends ContinuationImpl {
    public String L$0;
    public Mutex L$1;
    public Object result;
    public int label;
    public final ServiceController this$0;

    public CommitContinuation2(ServiceController serviceController, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = serviceController;
    }

    /**
     * Resumes findSnapshotByAttempt with a null argument. L$0 and L$1 keep a String and a Mutex.
     */
    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.findSnapshotByAttempt(null, this);
    }
}
