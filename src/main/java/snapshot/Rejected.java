package snapshot;

/**
 * Equality and hash use only reason, which passes through s7.h_2.e before it is stored.
 */
public final class Rejected extends StartAttemptResult {
    public final String reason;

    public Rejected(String reason) {
        super();
        s7.h_2.e(reason, "reason");
        this.reason = reason;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Rejected)) {
            return false;
        }
        Rejected rejected = (Rejected) other;
        return s7.h_2.a(this.reason, rejected.reason);
    }

    public int hashCode() {
        return this.reason.hashCode();
    }

    public String toString() {
        return text.Format.concat("Rejected(reason=", this.reason, ")");
    }
}
