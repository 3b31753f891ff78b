package snapshot;

public final class CommitContinuation extends k7.c_2 {
    public Object result;
    public int label;
    public final CoreBridge this$0;

    public CommitContinuation(CoreBridge coreBridge, k7.c_2 continuation) {
        super(continuation);
        this.this$0 = coreBridge;
    }

    /**
     * Stores the result and sets label's sign bit, then re-enters startVpn with all four value
     * arguments null.
     */
    @Override
    public final Object n(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.startVpn(null, null, null, null, this);
    }
}
