package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

public final class HandoffContinuation extends ContinuationImpl {
    public String L$0;
    public ConsumeState L$1;
    public CandidateProof L$2;
    public Mutex L$3;
    public Object result;
    public int label;
    public final ServiceController this$0;

    public HandoffContinuation(ServiceController serviceController, ContinuationImpl continuation) {
        super(continuation);
        this.this$0 = serviceController;
    }

    /**
     * Resumes advanceSnapshot with three null arguments. L$0 to L$3 keep the id, the stage, the
     * record and a Mutex.
     */
    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.advanceSnapshot(null, null, null, this);
    }
}
