/*
 * OutcomeRoot variant that holds the non-null reason a candidate was rejected. Equality and
 * hashing use that reason alone.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

public final class CandidateInvalid2 extends OutcomeRoot {
  public final String reason;

  public CandidateInvalid2(String reason) {
    super();
    Intrinsics.checkNotNullParameter(reason, "reason");
    this.reason = reason;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof CandidateInvalid2)) return false;
    CandidateInvalid2 other = (CandidateInvalid2) o;
    if (!Intrinsics.areEqual(reason, other.reason)) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    return reason.hashCode();
  }

  @Override
  public final String toString() {
    // The printed label is CandidateInvalid rather than the class name, so log text shows that
    // label.
    return "CandidateInvalid(reason=" + reason + ")";
  }
}
