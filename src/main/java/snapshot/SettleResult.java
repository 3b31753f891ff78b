package snapshot;

/** Result of SnapshotStore.abandonAttempt. */
public abstract sealed class SettleResult permits Abandoned, Failed, IdleState {
}
