package snapshot;

/**
 * Resumes stopAndRelease. L$0 to L$2 and J$0 hold values kept across suspension, and label's sign
 * bit is set on every resume.
 */
public final class ClearContinuation extends k7.c_2 {
    public B7.m_2 L$0;
    public Object L$1;
    public J7.c_2 L$2;
    public long J$0;
    public Object result;
    public int label;
    public final ServiceController this$0;

    public ClearContinuation(ServiceController serviceController, k7.c_2 continuation) {
        super(continuation);
        this.this$0 = serviceController;
    }

    @Override
    public final Object n(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.this$0.stopAndRelease(null, this);
    }
}
