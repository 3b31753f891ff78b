/*
 * A StartAttemptResult variant carrying a reason, printed as Rejected(reason=...).
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

/**
 * Equality and hash use only reason, which passes checkNotNullParameter before it is stored.
 */
public final class Rejected extends StartAttemptResult {
    public final String reason;

    public Rejected(String reason) {
        super();
        // A null reason makes the constructor throw before the field is set.
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Rejected)) {
            return false;
        }
        Rejected rejected = (Rejected) other;
        return Intrinsics.areEqual(this.reason, rejected.reason);
    }

    public int hashCode() {
        return this.reason.hashCode();
    }

    public String toString() {
        return "Rejected(reason=" + this.reason + ")";
    }
}
