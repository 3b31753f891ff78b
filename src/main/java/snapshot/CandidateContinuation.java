package snapshot;

public final class CandidateContinuation extends k7.c_2 {
  public Candidate candidate;
  public int step;
  public long accountEpoch;
  public long keyAliasVersion;
  public long handoffGeneration;

  public Object value;
  public int state;

  public final ServiceController outer;

  public CandidateContinuation(ServiceController outer, k7.c_2 completion) {
    super(completion);
    this.outer = outer;
  }

  @Override
  public final Object n(Object obj) {
    this.value = obj;
    this.state |= Integer.MIN_VALUE;
    // Re-enters classifyStartResult with null and zero arguments and this frame, after setting the
    // top bit of state.
    return outer.classifyStartResult(null, null, 0, 0L, null, 0L, 0L, this);
  }
}
