package snapshot;

import common.FailureBase;

public final class ClosedFailure extends FailureBase {
    /**
     * Single shared instance, used wherever this failure is reported.
     */
    public static final ClosedFailure INSTANCE = new ClosedFailure();
}
