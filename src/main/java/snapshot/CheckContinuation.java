package snapshot;

public final class CheckContinuation extends k7.c_2 {
    public Object result;
    public int label;
    public final CoreBridge this$0;

    public CheckContinuation(CoreBridge coreBridge, k7.c_2 continuation) {
        super(continuation);
        this.this$0 = coreBridge;
    }

    /**
     * Re-enters getTrafficBytes, passing only this continuation, after setting label's sign bit.
     */
    @Override
    public final Object n(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.getTrafficBytes(this);
    }
}
