package snapshot;

/**
 * A SnapshotValue variant carrying a current epoch number, with equality comparing that long
 * directly.
 */
public final class StaleEpoch extends SnapshotValue {
    public final long current;

    public StaleEpoch(long current) {
        super();
        this.current = current;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StaleEpoch)) {
            return false;
        }
        StaleEpoch staleEpoch = (StaleEpoch) other;
        return this.current == staleEpoch.current;
    }

    public int hashCode() {
        // Long.hashCode XORs the high and low 32-bit halves, so -1 and 0 both hash to 0.
        return Long.hashCode(this.current);
    }

    public String toString() {
        return "StaleEpoch(current=" + this.current + ")";
    }
}
