/*
 * Snapshot value with a single instance, INSTANCE; it defines no equals, so compare by identity.
 */
package snapshot;

public final class CandidateNone extends SnapshotValue {
    public static final CandidateNone INSTANCE = new CandidateNone();
}
