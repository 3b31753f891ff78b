package snapshot;

public final class ValidateContinuation extends k7.c_2 {
    public String L$0;
    public J7.c_2 L$1;
    public Object result;
    public int label;
    public final ServiceController this$0;

    public ValidateContinuation(ServiceController serviceController, k7.c_2 continuation) {
        super(continuation);
        this.this$0 = serviceController;
    }

    /**
     * Resumes discardSnapshot with a null argument. L$0 and L$1 keep a String and a J7.c_2.
     */
    @Override
    public final Object n(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.discardSnapshot(null, this);
    }
}
