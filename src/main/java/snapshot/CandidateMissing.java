/*
 * Snapshot value with a single instance, INSTANCE; it defines no equals, so compare by identity.
 */
package snapshot;

public final class CandidateMissing extends SnapshotValue {
    public static final CandidateMissing INSTANCE = new CandidateMissing();
}
