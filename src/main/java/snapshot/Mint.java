/*
 * StartResult variant that wraps an Attempt.
 */
package snapshot;

import kotlin.jvm.internal.Intrinsics;

public final class Mint extends StartResult {
  public final Attempt slot;

  public Mint(Attempt slot) {
    super();
    this.slot = slot;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Mint)) return false;
    Mint other = (Mint) o;
    // Attempt does not override equals, so this is an identity check on the two slots.
    if (!Intrinsics.areEqual(slot, other.slot)) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    return slot.hashCode();
  }

  @Override
  public final String toString() {
    return "Mint(slot=" + slot + ")";
  }
}
