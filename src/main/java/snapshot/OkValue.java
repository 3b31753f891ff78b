/*
 * Successful start-sync result that holds one long. Results are equal when the longs match, and
 * the hash is Long.hashCode, so 5 hashes to 5. toString labels the field value.
 */
package snapshot;

public final class OkValue extends StartSync {
    public final long runTime;

    public OkValue(long value) {
        this.runTime = value;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof OkValue) {
            return this.runTime == ((OkValue) other).runTime;
        }
        return false;
    }

    public final int hashCode() {
        return Long.hashCode(this.runTime);
    }

    public final String toString() {
        return "Ok(value=" + this.runTime + ")";
    }
}
