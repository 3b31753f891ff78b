package snapshot;

/** Result of SnapshotStore.recover. */
public abstract sealed class ReclaimOutcome permits EmptyOutcome, RecoveredOutcome, BlockedOutcome {
}
