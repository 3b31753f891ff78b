package snapshot;

public final class ReclaimContinuation extends k7.c_2 {
    public String L$0;
    public SnapshotCandidate L$1;
    public Object result;
    public int label;
    public final ServiceController this$0;

    public ReclaimContinuation(ServiceController serviceController, k7.c_2 continuation) {
        super(continuation);
        this.this$0 = serviceController;
    }

    /**
     * Resumes commitSnapshot with null arguments. L$0 and L$1 keep a String and a
     * SnapshotCandidate across suspension.
     */
    @Override
    public final Object n(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.commitSnapshot(null, null, this);
    }
}
