/*
 * Suspension frame for ServiceController.updateNotification: it stores the resumed value, marks
 * the top bit of state, and calls back into that method with itself.
 */
package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ApplyContinuation2 extends ContinuationImpl {
  public Object value;
  public int state;
  public final ServiceController outer;

  public ApplyContinuation2(ServiceController outer, ContinuationImpl completion) {
    super(completion);
    this.outer = outer;
  }

  @Override
  public final Object invokeSuspend(Object obj) {
    this.value = obj;
    this.state |= Integer.MIN_VALUE;
    return outer.updateNotification(this);
  }
}
