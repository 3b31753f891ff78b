package snapshot;

/**
 * Key result carrying a reason. toString labels it Permanent, and equality and hash use reason
 * alone.
 */
public final class PermanentFailure extends KeyResult {
  public final String reason;

  public PermanentFailure(String reason) {
    super();
    s7.h_2.e(reason, "reason");
    this.reason = reason;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PermanentFailure)) return false;
    PermanentFailure other = (PermanentFailure) o;
    if (!s7.h_2.a(reason, other.reason)) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    return reason.hashCode();
  }

  @Override
  public final String toString() {
    return util.Format.C("Permanent(reason=", reason, ")");
  }
}
