/*
 * Wraps a required reason as an invalid result, and two instances are equal exactly when their
 * reasons are equal.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

/**
 * Invalid candidate.
 */
public final class Invalid extends ResultBase {

    /** Reason. */
    public final String reason;

    public Invalid(String reason) {
        // Rejecting null here keeps hashCode, which calls reason.hashCode() directly, from
        // throwing.
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Invalid)) return false;
        Invalid __o = (Invalid) other;
        if (!Intrinsics.areEqual(reason, __o.reason)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return reason.hashCode();
    }

    @Override
    public String toString() {
        return "Invalid(reason=" + reason + ")";
    }

}
