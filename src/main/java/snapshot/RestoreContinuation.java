package snapshot;

public final class RestoreContinuation extends k7.c_2 {
    public String L$0;
    public J7.c_2 L$1;
    public Object result;
    public int label;
    public final ServiceController this$0;

    public RestoreContinuation(ServiceController serviceController, k7.c_2 continuation) {
        super(continuation);
        this.this$0 = serviceController;
    }

    /**
     * Stores the result and sets the sign bit of label, then re-enters abortPending with a null
     * first argument.
     */
    @Override
    public final Object n(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.abortPending(null, this);
    }
}
