/*
 * A StartAttemptResult variant holding an attempt id and a reason, with null-tolerant equality on
 * both fields.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

/**
 * reason passes checkNotNullParameter, but attemptId is not checked, and hashCode dereferences
 * attemptId, so hashing needs it non-null.
 */
public final class CleanupPending extends StartAttemptResult {
    public final String attemptId;
    public final String reason;

    public CleanupPending(String attemptId, String reason) {
        super();
        // reason is checked before either field is assigned, so a null reason throws and no
        // instance is returned.
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.attemptId = attemptId;
        this.reason = reason;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CleanupPending)) {
            return false;
        }
        CleanupPending cleanupPending = (CleanupPending) other;
        return Intrinsics.areEqual(this.attemptId, cleanupPending.attemptId) && Intrinsics.areEqual(this.reason, cleanupPending.reason);
    }

    public int hashCode() {
        // The hash is reason's hash plus 31 times attemptId's hash; for attemptId "a" (hash 97)
        // and reason "b" (hash 98) it is 98 + 97*31 = 3105.
        return this.reason.hashCode() + (this.attemptId.hashCode() * 31);
    }

    public String toString() {
        String attemptId = this.attemptId;
        String reason = this.reason;
        return "CleanupPending(attemptId=" + attemptId + ", reason=" + reason + ")";
    }
}
