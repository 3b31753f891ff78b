/*
 * Carries a blocked reclaim outcome as a value: a required reason and an optional attempt id, both
 * compared and hashed.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

public final class BlockedOutcome extends ReclaimOutcome {

    public final String reason;

    public final String attemptId;

    public BlockedOutcome(String reason, String attemptId) {
        // The reason must be non-null, but attemptId may be null.
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.reason = reason;
        this.attemptId = attemptId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof BlockedOutcome)) return false;
        BlockedOutcome __o = (BlockedOutcome) other;
        if (!Intrinsics.areEqual(reason, __o.reason)) return false;
        if (!Intrinsics.areEqual(attemptId, __o.attemptId)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Adds the id hash, or 0 when attemptId is null, to the reason hash times 31. For example,
        // a null id yields just reason.hashCode() * 31.
        int r = reason.hashCode() * 31;
        r += attemptId == null ? 0 : attemptId.hashCode();
        return r;
    }

    @Override
    public String toString() {
        return "Blocked(reason=" + reason + ", attemptId=" + attemptId + ")";
    }

}
