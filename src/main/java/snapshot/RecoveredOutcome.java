/*
 * Describes a recovered reclaim outcome made of an optional snapshot pointer and an optional
 * reclaimable candidate id. Both fields are compared and hashed in a null-tolerant way.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

public final class RecoveredOutcome extends ReclaimOutcome {

    public final SnapshotPointer pointer;

    public final String reclaimableCandidateId;

    /**
     * Both arguments may be null, and neither is checked here.
     */
    public RecoveredOutcome(SnapshotPointer pointer,
            String reclaimableCandidateId) {
        this.pointer = pointer;
        this.reclaimableCandidateId = reclaimableCandidateId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RecoveredOutcome)) return false;
        RecoveredOutcome __o = (RecoveredOutcome) other;
        if (!Intrinsics.areEqual(pointer, __o.pointer)) return false;
        if (!Intrinsics.areEqual(reclaimableCandidateId, __o.reclaimableCandidateId)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A null field contributes 0, so two nulls give 0 * 31 + 0 = 0. A null pointer with an id
        // gives just the id's hash.
        int r = (pointer == null ? 0 : pointer.hashCode()) * 31;
        r += reclaimableCandidateId != null ? reclaimableCandidateId.hashCode() : 0;
        return r;
    }

    @Override
    public String toString() {
        return "Recovered(pointer=" + pointer + ", reclaimableCandidateId=" + reclaimableCandidateId + ")";
    }

}
