/*
 * A JournalState variant carrying a reason string; toString prints the tag IoFailure rather than
 * the class name.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

import util.JournalState;

public final class IoFailure2 extends JournalState {
    public final String reason;

    public IoFailure2(String reason) {
        this.reason = reason;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IoFailure2)) {
            return false;
        }
        IoFailure2 ioFailure2 = (IoFailure2) other;
        return Intrinsics.areEqual(this.reason, ioFailure2.reason);
    }

    public int hashCode() {
        // reason is stored unchecked but dereferenced here, so hashing needs it non-null.
        return this.reason.hashCode();
    }

    public String toString() {
        return "IoFailure(reason=" + this.reason + ")";
    }
}
