package snapshot;

import kotlin.jvm.internal.Intrinsics;
import support.ScopeResult;
import util.Format;

/**
 * Scope failure with a reason. Two instances are equal exactly when their reasons are equal.
 */
public final class UnavailableFailure extends ScopeResult {
    public final String reason;

    public UnavailableFailure(String reason) {
        // Null is rejected here, which lets hashCode call reason.hashCode() without a check.
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UnavailableFailure)) {
            return false;
        }
        UnavailableFailure that = (UnavailableFailure) other;
        if (!Intrinsics.areEqual(this.reason, that.reason)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return this.reason.hashCode();
    }

    public final String toString() {
        return Format.wrap("Unavailable(reason=", this.reason, ")");
    }
}
