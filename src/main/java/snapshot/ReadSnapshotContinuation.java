package snapshot;

/**
 * Resumption state for runStartAttempt. The result is stored, label gets its sign bit, and the
 * static method is re-entered with null.
 */
public final class ReadSnapshotContinuation extends k7.c_2 {
    public AttemptRecord L$0;
    public Object L$1;
    public J7.c_2 L$2;
    public long J$0;
    public boolean Z$0;
    public Object result;
    public int label;

    public ReadSnapshotContinuation(i7.c_2 continuation) {
        super(continuation);
    }

    @Override
    public final Object n(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // reads the controller singleton before the static call
        ServiceController controller = ServiceController.INSTANCE;
        return ServiceController.runStartAttempt(null, this);
    }
}
