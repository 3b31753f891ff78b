/*
 * OutcomeRoot variant for an I/O failure, carrying a non-null reason that alone decides equality
 * and hash.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

public final class IoFailure3 extends OutcomeRoot {
  public final String reason;

  public IoFailure3(String reason) {
    super();
    Intrinsics.checkNotNullParameter(reason, "reason");
    this.reason = reason;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof IoFailure3)) return false;
    IoFailure3 other = (IoFailure3) o;
    if (!Intrinsics.areEqual(reason, other.reason)) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    return reason.hashCode();
  }

  @Override
  public final String toString() {
    // Prints as IoFailure, the same text IoError produces for an equal reason.
    return "IoFailure(reason=" + reason + ")";
  }
}
