/*
 * A RecoverState variant holding an attempt id, with null-tolerant equality on that id.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

import common.RecoverState;

public final class Overwritable extends RecoverState {
    public final String attemptId;

    public Overwritable(String attemptId) {
        this.attemptId = attemptId;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Overwritable)) {
            return false;
        }
        Overwritable overwritable = (Overwritable) other;
        return Intrinsics.areEqual(this.attemptId, overwritable.attemptId);
    }

    public int hashCode() {
        // attemptId is stored unchecked but dereferenced here, so hashing requires it non-null.
        return this.attemptId.hashCode();
    }

    public String toString() {
        return "Overwritable(attemptId=" + this.attemptId + ")";
    }
}
