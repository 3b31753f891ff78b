/*
 * Suspension frame for the static ServiceController.planStop, keeping a Mutex reference and a step
 * counter across the suspension.
 */
package snapshot;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

public final class RetryContinuation extends ContinuationImpl {
  public Mutex caller;
  public int step;

  public Object value;
  public int state;

  @Override
  public final Object invokeSuspend(Object obj) {
    this.value = obj;
    this.state |= Integer.MIN_VALUE;
    ServiceController instance = ServiceController.INSTANCE;
    // Resumes through the static ServiceController.planStop, using this frame as its continuation.
    return ServiceController.planStop(this);
  }

  /**
   * Unlike the other frames, it keeps no outer controller, because planStop is called statically.
   */
  public RetryContinuation(Continuation completion) {
    super(completion);
  }
}
