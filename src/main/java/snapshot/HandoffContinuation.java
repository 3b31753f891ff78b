package snapshot;

public final class HandoffContinuation extends k7.c_2 {
    public String L$0;
    public PersistRequest L$1;
    public SnapshotEntry L$2;
    public J7.c_2 L$3;
    public Object result;
    public int label;
    public final ServiceController this$0;

    public HandoffContinuation(ServiceController serviceController, k7.c_2 continuation) {
        super(continuation);
        this.this$0 = serviceController;
    }

    /**
     * Resumes persistState with three null arguments. L$0 to L$3 keep the id, the request, the
     * entry and a J7.c_2.
     */
    @Override
    public final Object n(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.persistState(null, null, null, this);
    }
}
