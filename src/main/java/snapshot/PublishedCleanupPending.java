/*
 * Snapshot value for a published pointer version, its evicted ids, and a reason string. Values are
 * equal only when the version, the reason and the list contents in order all match. Neither the
 * reason nor the list may be null, because equals and hashCode dereference both.
 */
package snapshot;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class PublishedCleanupPending extends SnapshotValue {
    public final ArrayList evictedIds;
    public final long pointerVersion;
    public final String reason;

    public PublishedCleanupPending(long pointerVersion, String reason, ArrayList evictedIds) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.pointerVersion = pointerVersion;
        this.reason = reason;
        this.evictedIds = evictedIds;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PublishedCleanupPending)) {
            return false;
        }
        PublishedCleanupPending that = (PublishedCleanupPending) other;
        if (this.pointerVersion != that.pointerVersion) {
            return false;
        }
        if (!Intrinsics.areEqual(this.reason, that.reason)) {
            return false;
        }
        if (!this.evictedIds.equals(that.evictedIds)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // The hash folds the fields in order: version, then reason, then list. For example,
        // version 1 with reason "a" and an empty list gives (1 * 31 + 97) * 31 + 1 = 3969.
        return this.evictedIds.hashCode() + (Long.hashCode(this.pointerVersion) * 31 + this.reason.hashCode()) * 31;
    }

    public final String toString() {
        return "PublishedCleanupPending(pointerVersion=" + this.pointerVersion + ", reason=" + this.reason + ", evictedIds=" + this.evictedIds + ")";
    }
}
