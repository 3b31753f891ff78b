package snapshot;

/** Result of SnapshotStore.beginCommit. */
public abstract sealed class OutcomeRoot permits IdleOutcome, StaleEpoch2, PointerMismatch, IoFailure3, CandidateInvalid2, Unspecified, CleanupPending2 {
}
