/*
 * The failure case of EpochPendingState. Equality rests on reason alone: equals compares reasons
 * with Intrinsics.areEqual and hashCode is the string's hash. toString prints
 * Unavailable(reason=...), not the class name.
 */
package snapshot;

import common.EpochPendingState;
import kotlin.jvm.internal.Intrinsics;

/**
 * Unavailable, with a reason.
 */
public final class EpochUnreadable extends EpochPendingState {

    /** Reason. */
    public final String reason;

    /**
     * A null reason is rejected here, so hashCode can call reason.hashCode without a check.
     */
    public EpochUnreadable(String reason) {
        // A null reason throws here, before the field is set.
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // Two instances are equal exactly when their reason strings are equal.
        if (!(other instanceof EpochUnreadable)) return false;
        EpochUnreadable __o = (EpochUnreadable) other;
        if (!Intrinsics.areEqual(reason, __o.reason)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Equal reasons give equal hashes. For example, two instances with reason "io" both hash
        // to "io".hashCode().
        return reason.hashCode();
    }

    @Override
    public String toString() {
        return "Unavailable(reason=" + reason + ")";
    }

}
