package snapshot;

import common.ScopeState;
import text.Format;
import util.Check;

/**
 * Unavailable, with a reason.
 */
public final class Unavailable extends ScopeState {

    /** Reason. */
    public final String reason;

    /**
     * A null reason is rejected here, so hashCode can call reason.hashCode without a check.
     */
    public Unavailable(String reason) {
        Check.notNull(reason, "reason");
        this.reason = reason;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // Two instances are equal exactly when their reason strings are equal.
        if (!(other instanceof Unavailable)) return false;
        Unavailable __o = (Unavailable) other;
        if (!Check.areEqual(reason, __o.reason)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return reason.hashCode();
    }

    @Override
    public String toString() {
        return Format.format("Unavailable(reason=", reason, ")");
    }

}
