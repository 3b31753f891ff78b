/*
 * Immutable description of a snapshot candidate: its ids, digest, account epoch, key alias
 * version, handoff session and generation, an optional expiry, and a deadline.
 * SnapshotCandidateTask checks these values against the candidate's meta file and a fresh hash of
 * its data.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

public final class Candidate {
  public final String snapshotId;
  public final String candidateId;
  public final String digest;
  public final long accountEpoch;
  public final int keyAliasVersion;
  public final String handoffSession;
  public final Long expiry;
  public final long handoffGeneration;
  public final long deadline;

  public Candidate(
      String snapshotId,
      String candidateId,
      String digest,
      long accountEpoch,
      int keyAliasVersion,
      String handoffSession,
      Long expiry,
      long handoffGeneration,
      long deadline) {
    // Only candidateId, digest and handoffSession are null-checked, so snapshotId and expiry may
    // be null.
    Intrinsics.checkNotNullParameter(candidateId, "candidateId");
    Intrinsics.checkNotNullParameter(digest, "digest");
    Intrinsics.checkNotNullParameter(handoffSession, "handoffSession");
    this.snapshotId = snapshotId;
    this.candidateId = candidateId;
    this.digest = digest;
    this.accountEpoch = accountEpoch;
    this.keyAliasVersion = keyAliasVersion;
    this.handoffSession = handoffSession;
    this.expiry = expiry;
    this.handoffGeneration = handoffGeneration;
    this.deadline = deadline;
  }
}
