package snapshot;

public final class ResultWrapContinuation2 extends k7.c_2 {
    public Object result;
    public int label;
    public final CoreBridge this$0;

    public ResultWrapContinuation2(CoreBridge coreBridge, k7.c_2 continuation) {
        super(continuation);
        this.this$0 = coreBridge;
    }

    /**
     * The suspension marker passes through as is. Any other updateNotification result is wrapped
     * in e7.g_2.
     */
    @Override
    public final Object n(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        Object updateNotification = this.this$0.updateNotification(null, this);
        return updateNotification == j7.a_2.COROUTINE_SUSPENDED ? updateNotification : new e7.g_2(updateNotification);
    }
}
