package snapshot;

/**
 * Outcome for a rejected candidate. toString prints CandidateInvalid, and equality and hash use
 * reason alone.
 */
public final class CandidateInvalid2 extends OutcomeRoot {
  public final String reason;

  public CandidateInvalid2(String reason) {
    super();
    s7.h_2.e(reason, "reason");
    this.reason = reason;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof CandidateInvalid2)) return false;
    CandidateInvalid2 other = (CandidateInvalid2) o;
    if (!s7.h_2.a(reason, other.reason)) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    return reason.hashCode();
  }

  @Override
  public final String toString() {
    return util.Format.C("CandidateInvalid(reason=", reason, ")");
  }
}
