/*
 * RecoverState variant that carries a non-null detail string. Its equality, hash and printed text
 * are all based on that detail.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

import common.RecoverState;

public final class Pending extends RecoverState {
  public final String detail;

  public Pending(String detail) {
    super();
    Intrinsics.checkNotNullParameter(detail, "detail");
    this.detail = detail;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Pending)) return false;
    Pending other = (Pending) o;
    if (!Intrinsics.areEqual(detail, other.detail)) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    return detail.hashCode();
  }

  @Override
  public final String toString() {
    return "Pending(detail=" + detail + ")";
  }
}
