package snapshot;

/** Result of SnapshotStore.wrap and unwrap. */
public abstract class KeyResult {
}
