/*
 * StartResult variant that wraps an existing, non-null Attempt. Equality and hash come from that
 * Attempt.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

public final class Join extends StartResult {
  public final Attempt slot;

  public Join(Attempt slot) {
    super();
    Intrinsics.checkNotNullParameter(slot, "slot");
    this.slot = slot;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Join)) return false;
    Join other = (Join) o;
    // Attempt keeps Object's equals, so two Join values are equal only when they wrap the very
    // same Attempt object.
    if (!Intrinsics.areEqual(slot, other.slot)) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    return slot.hashCode();
  }

  @Override
  public final String toString() {
    return "Join(slot=" + slot + ")";
  }
}
