/*
 * RecoverState variant carrying an epoch number. Two instances are equal when their epochs match,
 * and the hash is Long.hashCode of that epoch.
 */
package snapshot;

import common.RecoverState;

public final class Stale extends RecoverState {
  public final long epoch;

  public Stale(long epoch) {
    super();
    this.epoch = epoch;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Stale)) return false;
    Stale other = (Stale) o;
    return epoch == other.epoch;
  }

  @Override
  public final int hashCode() {
    return Long.hashCode(epoch);
  }

  @Override
  public final String toString() {
    return "Stale(epoch=" + epoch + ")";
  }
}
