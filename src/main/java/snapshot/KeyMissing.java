/*
 * KeyResult variant reporting a missing key with a non-null reason. Equality and hash depend only
 * on that reason.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

public final class KeyMissing extends KeyResult {
  public final String reason;

  public KeyMissing(String reason) {
    super();
    Intrinsics.checkNotNullParameter(reason, "reason");
    this.reason = reason;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof KeyMissing)) return false;
    KeyMissing other = (KeyMissing) o;
    if (!Intrinsics.areEqual(reason, other.reason)) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    return reason.hashCode();
  }

  @Override
  public final String toString() {
    // The printed form shows the reason, e.g. KeyMissing(reason=no alias).
    return "KeyMissing(reason=" + reason + ")";
  }
}
