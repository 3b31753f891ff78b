package snapshot;

/**
 * Equality and hash use only reason, which passes through s7.h_2.e before it is stored.
 */
public final class Failed extends SettleResult {
    public final String reason;

    public Failed(String reason) {
        super();
        s7.h_2.e(reason, "reason");
        this.reason = reason;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Failed)) {
            return false;
        }
        Failed failed = (Failed) other;
        return s7.h_2.a(this.reason, failed.reason);
    }

    public int hashCode() {
        return this.reason.hashCode();
    }

    public String toString() {
        return text.Format.concat("Failed(reason=", this.reason, ")");
    }
}
