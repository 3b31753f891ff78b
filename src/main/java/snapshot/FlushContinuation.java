package snapshot;

public final class FlushContinuation extends k7.c_2 {
    public J7.c_2 L$0;
    public Object result;
    public int label;
    public final ServiceController this$0;

    public FlushContinuation(ServiceController serviceController, k7.c_2 continuation) {
        super(continuation);
        this.this$0 = serviceController;
    }

    /**
     * Re-enters loadLatestSnapshot with only this continuation. L$0 holds a J7.c_2 across
     * suspension.
     */
    @Override
    public final Object n(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.loadLatestSnapshot(this);
    }
}
