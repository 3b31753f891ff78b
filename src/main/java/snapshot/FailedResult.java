package snapshot;

import text.Format;
import util.Check;

/**
 * Failed, with a reason.
 */
public final class FailedResult extends FailureBase2 {

    /** Reason. */
    public final String reason;

    /**
     * A null reason is rejected, so hashCode and toString can use it without checks.
     */
    public FailedResult(String reason) {
        Check.notNull(reason, "reason");
        this.reason = reason;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // Equal only to another FailedResult with the same reason text.
        if (!(other instanceof FailedResult)) return false;
        FailedResult __o = (FailedResult) other;
        if (!Check.areEqual(reason, __o.reason)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return reason.hashCode();
    }

    @Override
    public String toString() {
        return Format.format("Failed(reason=", reason, ")");
    }

}
