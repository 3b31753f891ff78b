package snapshot;

public final class RecoverContinuation extends k7.c_2 {
    public SnapshotPayload L$0;
    public SnapshotEntry L$1;
    public J7.c_2 L$2;
    public Object result;
    public int label;
    public final ServiceController this$0;

    public RecoverContinuation(ServiceController serviceController, k7.c_2 continuation) {
        super(continuation);
        this.this$0 = serviceController;
    }

    /**
     * Resumes writeSnapshot with null arguments. L$0 to L$2 keep the payload, the entry and a
     * J7.c_2.
     */
    @Override
    public final Object n(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.writeSnapshot(null, null, this);
    }
}
