package snapshot;

/**
 * Equality and hash use only reason. toString prints "Unavailable(", the same prefix as
 * UnavailableResult2, so the text alone cannot tell the two apart.
 */
public final class UnavailableState extends AccountState {
    public final String reason;

    public UnavailableState(String reason) {
        super();
        s7.h_2.e(reason, "reason");
        this.reason = reason;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UnavailableState)) {
            return false;
        }
        UnavailableState unavailableState = (UnavailableState) other;
        return s7.h_2.a(this.reason, unavailableState.reason);
    }

    public int hashCode() {
        return this.reason.hashCode();
    }

    public String toString() {
        return text.Format.concat("Unavailable(reason=", this.reason, ")");
    }
}
