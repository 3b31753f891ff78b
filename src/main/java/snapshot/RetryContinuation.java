package snapshot;

public final class RetryContinuation extends k7.c_2 {
  public J7.a_2 caller;
  public int step;

  public Object value;
  public int state;

  @Override
  public final Object n(Object obj) {
    this.value = obj;
    this.state |= Integer.MIN_VALUE;
    ServiceController instance = ServiceController.INSTANCE;
    // Resumes through the static ServiceController.retry, using this frame as its continuation.
    return ServiceController.retry(this);
  }

  public RetryContinuation(i7.c_2 completion) {
    super(completion);
  }
}
