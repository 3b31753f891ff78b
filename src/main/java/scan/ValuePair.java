/*
 * Immutable pair of two sample points with value equality, a matching hash code and a compact text
 * form.
 */
package scan;

public final class ValuePair {
  public final SamplePoint first, second;

  public ValuePair(SamplePoint first, SamplePoint second) {
      this.first = first;
      this.second = second;
  }

  @Override
  public final boolean equals(Object o) {
      boolean result;
      // Identity returns true at once; otherwise the other object must be exactly this class and
      // both points must be equal by their own equals, so a null first point throws
      // NullPointerException.
      if(this != o) {
          if(o != null && ValuePair.class == o.getClass()) {
              ValuePair other = (ValuePair)o;
              if(this.first.equals(other.first) && this.second.equals(other.second)) {
                  return true;
              }
          }

          result = false;
      } else {
          result = true;
      }

      return result;
  }

  @Override
  public final int hashCode() {
      return this.first.hashCode() * 31 + this.second.hashCode();
  }

  @Override
  public final String toString() {
      StringBuilder builder = new StringBuilder("[");
      SamplePoint first = this.first;
      StringBuilder withFirst = builder.append(first);
      SamplePoint second = this.second;
      String rest;
      // When both points are equal only one is printed, so a pair of p and p shows as [p] rather
      // than [p, p].
      if(first.equals(second)) {
          rest = "";
      } else {
          rest = ", " + second;
      }

      return withFirst.append(rest).append("]").toString();
  }
}
