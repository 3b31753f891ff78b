/*
 * OutcomeRoot variant naming an attempt whose cleanup is pending, together with the reason.
 * Equality compares both the attempt id and the reason.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

public final class CleanupPending2 extends OutcomeRoot {
  public final String attemptId;
  public final String reason;

  public CleanupPending2(String attemptId, String reason) {
    super();
    // Only reason is null-checked here; attemptId is stored as given.
    Intrinsics.checkNotNullParameter(reason, "reason");
    this.attemptId = attemptId;
    this.reason = reason;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof CleanupPending2)) return false;
    CleanupPending2 other = (CleanupPending2) o;
    if (!Intrinsics.areEqual(attemptId, other.attemptId)) return false;
    if (!Intrinsics.areEqual(reason, other.reason)) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    // Combines the two string hashes as attemptId's hash times 31 plus reason's hash.
    int hash = attemptId.hashCode() * 31;
    return reason.hashCode() + hash;
  }

  @Override
  public final String toString() {
    return "CleanupPending(attemptId=" + attemptId + ", reason=" + reason + ")";
  }
}
