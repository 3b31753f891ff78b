package snapshot;

import kotlin.jvm.internal.Intrinsics;

/**
 * A StartAttemptResult variant holding an attempt id, with null-tolerant equality on that id.
 */
public final class Started extends StartAttemptResult {
    public final String attemptId;

    public Started(String attemptId) {
        this.attemptId = attemptId;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Started)) {
            return false;
        }
        Started started = (Started) other;
        return Intrinsics.areEqual(this.attemptId, started.attemptId);
    }

    public int hashCode() {
        // attemptId is stored unchecked but dereferenced here, so hashing needs it non-null.
        return this.attemptId.hashCode();
    }

    public String toString() {
        return "Started(attemptId=" + this.attemptId + ")";
    }
}
