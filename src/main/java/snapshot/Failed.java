/*
 * A SettleResult variant carrying a reason, printed as Failed(reason=...).
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

/**
 * Equality and hash use only reason, which passes checkNotNullParameter before it is stored.
 */
public final class Failed extends SettleResult {
    public final String reason;

    public Failed(String reason) {
        super();
        // A null reason throws here, which is why hashCode can dereference reason without its own
        // null check.
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Failed)) {
            return false;
        }
        Failed failed = (Failed) other;
        return Intrinsics.areEqual(this.reason, failed.reason);
    }

    public int hashCode() {
        return this.reason.hashCode();
    }

    public String toString() {
        return "Failed(reason=" + this.reason + ")";
    }
}
