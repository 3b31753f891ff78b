/*
 * A JournalState variant carrying a reason string, with null-tolerant equality on that reason.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

import util.JournalState;

public final class CorruptState extends JournalState {
    public final String reason;

    public CorruptState(String reason) {
        this.reason = reason;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CorruptState)) {
            return false;
        }
        CorruptState corruptState = (CorruptState) other;
        return Intrinsics.areEqual(this.reason, corruptState.reason);
    }

    public int hashCode() {
        // reason is not null-checked on construction but is dereferenced here, so it must be
        // non-null before hashing.
        return this.reason.hashCode();
    }

    public String toString() {
        // The printed tag is Corrupt, not the class name.
        return "Corrupt(reason=" + this.reason + ")";
    }
}
