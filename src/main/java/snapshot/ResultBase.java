package snapshot;

/** Result of the candidate check (SnapshotCandidateTask mode 0). */
public abstract sealed class ResultBase permits ProofOk, Invalid, IoFailure4, ClosedResult {
}
