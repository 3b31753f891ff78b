/*
 * MetaState variant that carries a non-null failure reason. Equality and hashing use only that
 * reason.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

import common.MetaState;

public final class IoError extends MetaState {
  public final String reason;

  public IoError(String reason) {
    super();
    Intrinsics.checkNotNullParameter(reason, "reason");
    this.reason = reason;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof IoError)) return false;
    IoError other = (IoError) o;
    if (!Intrinsics.areEqual(reason, other.reason)) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    return reason.hashCode();
  }

  @Override
  public final String toString() {
    // Prints as IoFailure, the same label IoFailure3 uses, so log text alone does not tell the two
    // apart.
    return "IoFailure(reason=" + reason + ")";
  }
}
