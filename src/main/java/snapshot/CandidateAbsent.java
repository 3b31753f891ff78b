/*
 * Snapshot value with a single instance, INSTANCE; it defines no equals, so compare by identity.
 */
package snapshot;

public final class CandidateAbsent extends SnapshotValue {
    public static final CandidateAbsent INSTANCE = new CandidateAbsent();
}
