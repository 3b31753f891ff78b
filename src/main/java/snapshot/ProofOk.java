/*
 * Wraps a candidate proof as a successful result. CandidateProof defines no equals or hashCode, so
 * two ProofOk values are equal only when they hold the same proof instance.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

/**
 * Ok with a proof.
 */
public final class ProofOk extends ResultBase {

    /** The proof. */
    public final CandidateProof proof;

    public ProofOk(CandidateProof proof) { this.proof = proof; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ProofOk)) return false;
        ProofOk __o = (ProofOk) other;
        if (!Intrinsics.areEqual(proof, __o.proof)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return proof.hashCode();
    }

    @Override
    public String toString() {
        return "Ok(proof=" + proof + ")";
    }

}
