package snapshot;

import util.JournalState;

/**
 * Equality and hash use only reason. The constructor accepts a null reason, but hashCode
 * dereferences it.
 */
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
        return s7.h_2.a(this.reason, ioFailure2.reason);
    }

    public int hashCode() {
        return this.reason.hashCode();
    }

    public String toString() {
        return text.Format.concat("IoFailure(reason=", this.reason, ")");
    }
}
