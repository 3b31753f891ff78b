/*
 * Bundles the immutable facts about one candidate: id, digest, expiry, version, handoff session
 * and generation. It defines no equals or hashCode, so instances compare by identity, and the
 * equality of ProofOk inherits this.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

/**
 * Proof data for a candidate.
 */
public final class CandidateProof {

    /** Candidate id. */
    public final String candidateId;

    /** Digest. */
    public final String digest;

    public final long expiry;

    public final int version;

    /** Handoff session. */
    public final String handoffSession;

    public final long generation;

    public CandidateProof(String candidateId, String digest, long expiry,
            int version, String handoffSession, long generation) {
        // Only the three string fields are null-checked; the numeric fields accept any value with
        // no range check.
        Intrinsics.checkNotNullParameter(candidateId, "candidateId");
        Intrinsics.checkNotNullParameter(digest, "digest");
        Intrinsics.checkNotNullParameter(handoffSession, "handoffSession");
        this.candidateId = candidateId;
        this.digest = digest;
        this.expiry = expiry;
        this.version = version;
        this.handoffSession = handoffSession;
        this.generation = generation;
    }

}
