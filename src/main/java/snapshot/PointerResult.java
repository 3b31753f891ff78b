package snapshot;

/** Result of SnapshotStore.stageAttempt. */
public abstract sealed class PointerResult permits OkRequest, UnavailableOutcome {
}
