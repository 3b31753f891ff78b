/*
 * Successful reclaim-query result that pairs a long value with an optional candidate id. The id
 * may be null: equals compares it with a null-aware check, and hashCode counts null as 0. For
 * example, value 5 with a null id hashes to Long.hashCode(5) * 31 = 5 * 31 = 155.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

public final class OkReclaimable extends ReclaimQueryResult {
    public final String reclaimableCandidateId;
    public final long value;

    public OkReclaimable(String reclaimableCandidateId, long value) {
        this.value = value;
        this.reclaimableCandidateId = reclaimableCandidateId;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OkReclaimable)) {
            return false;
        }
        OkReclaimable that = (OkReclaimable) other;
        if (this.value != that.value) {
            return false;
        }
        if (!Intrinsics.areEqual(this.reclaimableCandidateId, that.reclaimableCandidateId)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int hashCode = Long.hashCode(this.value) * 31;
        String str = this.reclaimableCandidateId;
        return hashCode + (str == null ? 0 : str.hashCode());
    }

    public final String toString() {
        return "Ok(value=" + this.value + ", reclaimableCandidateId=" + this.reclaimableCandidateId + ")";
    }
}
