package snapshot;

import text.Format;
import util.Check;

/**
 * I/O failure, with a reason.
 */
public final class IoFailure4 extends ResultBase {

    /** Reason. */
    public final String reason;

    /**
     * A null reason is rejected here, so hashCode can use reason directly.
     */
    public IoFailure4(String reason) {
        Check.notNull(reason, "reason");
        this.reason = reason;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // Only another IoFailure4 with an equal reason is equal; a StorageFailure with the same
        // text is not.
        if (!(other instanceof IoFailure4)) return false;
        IoFailure4 __o = (IoFailure4) other;
        if (!Check.areEqual(reason, __o.reason)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return reason.hashCode();
    }

    @Override
    public String toString() {
        return Format.format("IoFailure(reason=", reason, ")");
    }

}
