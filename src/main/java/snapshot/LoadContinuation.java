package snapshot;

public final class LoadContinuation extends k7.c_2 {
    public String L$0;
    public ServiceController L$1;
    public String L$2;
    public Object result;
    public int label;
    public final ServiceController this$0;

    public LoadContinuation(ServiceController serviceController, k7.c_2 continuation) {
        super(continuation);
        this.this$0 = serviceController;
    }

    /**
     * Resumes resolveAttemptState with null arguments. L$0 to L$2 keep two Strings and a
     * ServiceController.
     */
    @Override
    public final Object n(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.resolveAttemptState(null, null, this);
    }
}
