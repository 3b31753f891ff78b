/*
 * Immutable StartResult carrying a run time, a reason and an optional Attempt to resend. Equality
 * and hashing cover all three fields, and reason and resend may each be null.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

public final class Answer extends StartResult {
  public final long runTime;
  public final String reason;
  public final Attempt resend;

  public Answer(long runTime, String reason, Attempt resend) {
    super();
    this.runTime = runTime;
    this.reason = reason;
    this.resend = resend;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Answer)) return false;
    Answer other = (Answer) o;
    if (runTime != other.runTime) return false;
    if (!Intrinsics.areEqual(reason, other.reason)) return false;
    if (!Intrinsics.areEqual(resend, other.resend)) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    // Builds the hash with the usual multiply-by-31 pattern, and a null field adds 0. For example,
    // Answer(5, null, null) hashes to Long.hashCode(5) * 31 * 31.
    int hash = Long.hashCode(runTime) * 31;
    hash = (hash + (reason == null ? 0 : reason.hashCode())) * 31;
    Attempt current = this.resend;
    return hash + (current == null ? 0 : current.hashCode());
  }

  @Override
  public final String toString() {
    return "Answer(runTime=" + runTime + ", reason=" + reason + ", resend=" + resend + ")";
  }
}
