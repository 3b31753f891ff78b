package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

public final class RecoverContinuation extends ContinuationImpl {
    public Candidate L$0;
    public CandidateProof L$1;
    public Mutex L$2;
    public Object result;
    public int label;
    public final ServiceController this$0;

    public RecoverContinuation(ServiceController serviceController, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = serviceController;
    }

    /**
     * Resumes writeSnapshot with null arguments. L$0 to L$2 keep the payload, the entry and a
     * Mutex.
     */
    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.writeSnapshot(null, null, this);
    }
}
