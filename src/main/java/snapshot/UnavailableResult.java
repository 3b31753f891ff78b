/*
 * Reclaim-query result for when no value can be given, with the reason. Two results are equal
 * exactly when their reasons are equal, and the hash is the reason's hash. The constructor rejects
 * a null reason, so equals and hashCode need no null checks.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

public final class UnavailableResult extends ReclaimQueryResult {
    public final String reason;

    public UnavailableResult(String reason) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UnavailableResult)) {
            return false;
        }
        UnavailableResult that = (UnavailableResult) other;
        if (!Intrinsics.areEqual(this.reason, that.reason)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return this.reason.hashCode();
    }

    public final String toString() {
        return "Unavailable(reason=" + this.reason + ")";
    }
}
