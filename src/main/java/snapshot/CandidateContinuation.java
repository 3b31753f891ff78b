/*
 * Suspension frame for ServiceController.classifyStartResult that holds the candidate, a step
 * counter and three long values across a suspension.
 */
package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class CandidateContinuation extends ContinuationImpl {
  public Candidate candidate;
  public int step;
  public long accountEpoch;
  public long keyAliasVersion;
  public long handoffGeneration;

  public Object value;
  public int state;

  public final ServiceController outer;

  public CandidateContinuation(ServiceController outer, ContinuationImpl completion) {
    super(completion);
    this.outer = outer;
  }

  @Override
  public final Object invokeSuspend(Object obj) {
    this.value = obj;
    // ORing in Integer.MIN_VALUE sets only the sign bit and leaves the lower bits of state
    // unchanged.
    this.state |= Integer.MIN_VALUE;
    return outer.classifyStartResult(null, null, 0, 0L, null, 0L, 0L, this);
  }
}
