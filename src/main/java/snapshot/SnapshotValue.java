package snapshot;

/** Result of SnapshotStore.finishAttempt. */
public abstract class SnapshotValue {
}
