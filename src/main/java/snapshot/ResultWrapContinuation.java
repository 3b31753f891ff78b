package snapshot;

public final class ResultWrapContinuation extends k7.c_2 {
    public Object result;
    public int label;
    public final CoreBridge this$0;

    public ResultWrapContinuation(CoreBridge coreBridge, k7.c_2 continuation) {
        super(continuation);
        this.this$0 = coreBridge;
    }

    /**
     * The suspension marker is returned unwrapped. Any other applyConfig result is wrapped in
     * e7.g_2 before it is returned.
     */
    @Override
    public final Object n(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        Object applyConfig = this.this$0.applyConfig(null, this);
        return applyConfig == j7.a_2.COROUTINE_SUSPENDED ? applyConfig : new e7.g_2(applyConfig);
    }
}
