package snapshot;

public final class CommitContinuation3 extends k7.c_2 {
  public J7.c_2 caller;
  public Object value;
  public int state;

  public final ServiceController outer;

  public CommitContinuation3(ServiceController outer, k7.c_2 completion) {
    super(completion);
    this.outer = outer;
  }

  @Override
  public final Object n(Object obj) {
    this.value = obj;
    // Sets the top bit of state, then re-enters readStoredPointer with this frame.
    this.state |= Integer.MIN_VALUE;
    return outer.readStoredPointer(this);
  }
}
