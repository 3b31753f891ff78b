/*
 * Snapshot value that carries the reason a candidate was rejected. Two values are equal exactly
 * when their reasons are equal, and the hash is the reason's hash, which keeps it consistent with
 * that rule.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

public final class CandidateInvalid extends SnapshotValue {
    public final String reason;

    public CandidateInvalid(String reason) {
        // A null reason fails here at once, which lets equals and hashCode use the field without
        // null checks.
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CandidateInvalid)) {
            return false;
        }
        CandidateInvalid that = (CandidateInvalid) other;
        if (!Intrinsics.areEqual(this.reason, that.reason)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return this.reason.hashCode();
    }

    public final String toString() {
        return "CandidateInvalid(reason=" + this.reason + ")";
    }
}
