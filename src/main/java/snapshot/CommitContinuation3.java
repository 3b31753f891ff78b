/*
 * Suspension frame for ServiceController.readStoredPointer that keeps a Mutex reference across the
 * suspension and resumes by calling that method with itself.
 */
package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

public final class CommitContinuation3 extends ContinuationImpl {
  public Mutex caller;
  public Object value;
  public int state;

  public final ServiceController outer;

  public CommitContinuation3(ServiceController outer, ContinuationImpl completion) {
    super(completion);
    this.outer = outer;
  }

  @Override
  public final Object invokeSuspend(Object obj) {
    this.value = obj;
    this.state |= Integer.MIN_VALUE;
    return outer.readStoredPointer(this);
  }
}
