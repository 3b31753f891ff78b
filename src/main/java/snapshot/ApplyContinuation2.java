package snapshot;

public final class ApplyContinuation2 extends k7.c_2 {
  public Object value;
  public int state;
  public final ServiceController outer;

  public ApplyContinuation2(ServiceController outer, k7.c_2 completion) {
    super(completion);
    this.outer = outer;
  }

  @Override
  public final Object n(Object obj) {
    this.value = obj;
    this.state |= Integer.MIN_VALUE;
    // Re-enters updateNotification with this frame after setting the top bit of state.
    return outer.updateNotification(this);
  }
}
