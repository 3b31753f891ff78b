/*
 * Wraps a required reason as a failed delete result that is compared, hashed and printed by that
 * reason alone.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

/**
 * Failed, with a reason.
 */
public final class FailedResult extends DeleteResult {

    /** Reason. */
    public final String reason;

    public FailedResult(String reason) {
        // Rejecting null here lets hashCode call reason.hashCode() without a null check.
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FailedResult)) return false;
        FailedResult __o = (FailedResult) other;
        if (!Intrinsics.areEqual(reason, __o.reason)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return reason.hashCode();
    }

    @Override
    public String toString() {
        return "Failed(reason=" + reason + ")";
    }

}
