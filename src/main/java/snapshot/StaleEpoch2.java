/*
 * OutcomeRoot variant reporting the current epoch. Instances are equal when current matches, and
 * they print as StaleEpoch(current=...).
 */
package snapshot;

public final class StaleEpoch2 extends OutcomeRoot {
  public final long current;

  public StaleEpoch2(long current) {
    this.current = current;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof StaleEpoch2)) return false;
    StaleEpoch2 other = (StaleEpoch2) o;
    return current == other.current;
  }

  @Override
  public final int hashCode() {
    return Long.hashCode(current);
  }

  @Override
  public final String toString() {
    return "StaleEpoch(current=" + current + ")";
  }
}
