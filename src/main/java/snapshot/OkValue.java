package snapshot;

/**
 * Start sync success. Two instances are equal exactly when their values match, and the hash is
 * Long.hashCode(value).
 */
public final class OkValue extends StartSync {
    public final long value;

    public OkValue(long value) {
        this.value = value;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof OkValue) {
            return this.value == ((OkValue) other).value;
        }
        return false;
    }

    public final int hashCode() {
        return Long.hashCode(this.value);
    }

    public final String toString() {
        return "Ok(value=" + this.value + ")";
    }
}
