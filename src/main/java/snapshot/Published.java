/*
 * Snapshot value for a published pointer version together with the ids evicted with it. Equality
 * needs the same version and the same list contents in the same order. The list must not be null,
 * because equals and hashCode call it directly.
 */
package snapshot;

import java.util.ArrayList;

public final class Published extends SnapshotValue {
    public final ArrayList evictedIds;
    public final long pointerVersion;

    public Published(long pointerVersion, ArrayList evictedIds) {
        this.pointerVersion = pointerVersion;
        this.evictedIds = evictedIds;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Published)) {
            return false;
        }
        Published that = (Published) other;
        if (this.pointerVersion != that.pointerVersion) {
            return false;
        }
        if (!this.evictedIds.equals(that.evictedIds)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // The hash is the list's hash plus 31 times the version's hash. For example, version 2
        // with an empty list gives 1 + 2 * 31 = 63.
        return this.evictedIds.hashCode() + (Long.hashCode(this.pointerVersion) * 31);
    }

    public final String toString() {
        return "Published(pointerVersion=" + this.pointerVersion + ", evictedIds=" + this.evictedIds + ")";
    }
}
