/*
 * A SettleResult variant carrying the id of a candidate that may be reclaimed. Equality and hash
 * depend only on that id, which may be null.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

public final class Abandoned extends SettleResult {
    public final String reclaimableCandidateId;

    public Abandoned(String reclaimableCandidateId) {
        this.reclaimableCandidateId = reclaimableCandidateId;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Abandoned)) {
            return false;
        }
        Abandoned abandoned = (Abandoned) other;
        return Intrinsics.areEqual(this.reclaimableCandidateId, abandoned.reclaimableCandidateId);
    }

    public int hashCode() {
        String candidateId = this.reclaimableCandidateId;
        // A null id hashes to 0, so every Abandoned(null) shares one hash, and any two of them are
        // equal.
        if (candidateId == null) {
            return 0;
        }
        return candidateId.hashCode();
    }

    public String toString() {
        return "Abandoned(reclaimableCandidateId=" + this.reclaimableCandidateId + ")";
    }
}
