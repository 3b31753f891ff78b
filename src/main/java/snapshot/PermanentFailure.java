/*
 * KeyResult variant for a failure that is not retried here. It carries a non-null reason and
 * prints as Permanent(reason=...).
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

public final class PermanentFailure extends KeyResult {
  public final String reason;

  public PermanentFailure(String reason) {
    super();
    Intrinsics.checkNotNullParameter(reason, "reason");
    this.reason = reason;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PermanentFailure)) return false;
    PermanentFailure other = (PermanentFailure) o;
    if (!Intrinsics.areEqual(reason, other.reason)) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    return reason.hashCode();
  }

  @Override
  public final String toString() {
    return "Permanent(reason=" + reason + ")";
  }
}
