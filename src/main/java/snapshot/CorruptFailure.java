/*
 * MetaState variant that carries a reason string and prints as Corrupt(reason=...).
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

import common.MetaState;

public final class CorruptFailure extends MetaState {
  public final String reason;

  public CorruptFailure(String reason) {
    this.reason = reason;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    // Equality looks only at reason, so two instances with the same text compare equal.
    if (!(o instanceof CorruptFailure)) return false;
    CorruptFailure other = (CorruptFailure) o;
    if (!Intrinsics.areEqual(reason, other.reason)) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    return reason.hashCode();
  }

  @Override
  public final String toString() {
    return "Corrupt(reason=" + reason + ")";
  }
}
