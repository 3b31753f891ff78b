/*
 * A SnapshotValue variant carrying a reason string, printed as
 * RolledBackCleanupPending(reason=...).
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

/**
 * Equality and hash depend only on reason, which checkNotNullParameter checks before
 * storing it, and hashCode dereferences it.
 */
public final class RolledBackCleanupPending extends SnapshotValue {
    public final String reason;

    public RolledBackCleanupPending(String reason) {
        super();
        // Passing null throws here, so every constructed instance can be hashed and printed.
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Since the class is final, an instance of any other SnapshotValue type is never equal to
        // this one, even with the same reason.
        if (!(other instanceof RolledBackCleanupPending)) {
            return false;
        }
        RolledBackCleanupPending rolledBackCleanupPending = (RolledBackCleanupPending) other;
        return Intrinsics.areEqual(this.reason, rolledBackCleanupPending.reason);
    }

    public int hashCode() {
        return this.reason.hashCode();
    }

    public String toString() {
        return "RolledBackCleanupPending(reason=" + this.reason + ")";
    }
}
