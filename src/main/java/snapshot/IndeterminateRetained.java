/*
 * Snapshot value with no fields for an unknown core outcome. Every instance equals every other and
 * shares one fixed hash.
 */
package snapshot;

public final class IndeterminateRetained extends SnapshotValue {
    public final boolean equals(Object other) {
        return this == other || (other instanceof IndeterminateRetained);
    }

    public final int hashCode() {
        return -1999033605;
    }

    public final String toString() {
        return "IndeterminateRetained(reason=core outcome unknown)";
    }
}
