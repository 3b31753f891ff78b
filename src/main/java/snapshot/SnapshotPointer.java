/*
 * An immutable record of a current id, a previous known-good id, a pointer version, an account
 * epoch and a handoff generation. Equality compares all five fields, with the ids compared
 * null-tolerantly.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

public final class SnapshotPointer {
    public final String currentId;
    public final String previousKnownGoodId;
    public final long pointerVersion;
    public final long accountEpoch;
    public final long handoffGeneration;

    public SnapshotPointer(String currentId, String previousKnownGoodId, long pointerVersion, long accountEpoch, long handoffGeneration) {
        this.currentId = currentId;
        this.previousKnownGoodId = previousKnownGoodId;
        this.pointerVersion = pointerVersion;
        this.accountEpoch = accountEpoch;
        this.handoffGeneration = handoffGeneration;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SnapshotPointer)) {
            return false;
        }
        SnapshotPointer snapshotPointer = (SnapshotPointer) other;
        return Intrinsics.areEqual(this.currentId, snapshotPointer.currentId) && Intrinsics.areEqual(this.previousKnownGoodId, snapshotPointer.previousKnownGoodId) && this.pointerVersion == snapshotPointer.pointerVersion && this.accountEpoch == snapshotPointer.accountEpoch && this.handoffGeneration == snapshotPointer.handoffGeneration;
    }

    public int hashCode() {
        // currentId is dereferenced, so hashing needs it non-null, while previousKnownGoodId may
        // be null and counts as 0.
        int currentHash = this.currentId.hashCode() * 31;
        String previous = this.previousKnownGoodId;
        // Fields fold in as hash*31 + next in declaration order, and int overflow wraps; for
        // example, if all three longs are 0 and previous is null, the result is currentId's hash
        // times 31^4.
        return Long.hashCode(this.handoffGeneration) + ((Long.hashCode(this.accountEpoch) + ((Long.hashCode(this.pointerVersion) + ((currentHash + (previous == null ? 0 : previous.hashCode())) * 31)) * 31)) * 31);
    }

    public String toString() {
        String currentId = this.currentId;
        String previousKnownGoodId = this.previousKnownGoodId;
        long pointerVersion = this.pointerVersion;
        long accountEpoch = this.accountEpoch;
        long handoffGeneration = this.handoffGeneration;
        // Fields are printed in declaration order, and a null previous id prints as null.
        StringBuilder builder = new StringBuilder("SnapshotPointer(currentId=").append(currentId).append(", previousKnownGoodId=").append(previousKnownGoodId).append(", pointerVersion=");
        builder.append(pointerVersion);
        builder.append(", accountEpoch=");
        builder.append(accountEpoch);
        builder.append(", handoffGeneration=");
        return builder.append(handoffGeneration).append(")").toString();
    }
}
