/*
 * A HandoffState variant carrying a reason string.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

import util.HandoffState;

/**
 * Equality and hash use only reason, which passes checkNotNullParameter first. toString prints
 * "Unavailable(", like UnavailableState.
 */
public final class UnavailableResult2 extends HandoffState {
    public final String reason;

    public UnavailableResult2(String reason) {
        super();
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // This is an exact-type check on a final class, so an UnavailableState with the same
        // reason never counts as equal, although both print the same way.
        if (!(other instanceof UnavailableResult2)) {
            return false;
        }
        UnavailableResult2 unavailableResult2 = (UnavailableResult2) other;
        return Intrinsics.areEqual(this.reason, unavailableResult2.reason);
    }

    public int hashCode() {
        return this.reason.hashCode();
    }

    public String toString() {
        // Because the printed text matches, only the runtime class tells these results apart in
        // logs.
        return "Unavailable(reason=" + this.reason + ")";
    }
}
