package snapshot;

import com.mivario.clash.TempActivity;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Ref;

public final class ActivityContinuation extends ContinuationImpl {
  public Ref.ObjectRef channel;
  public Throwable error;

  public Object value;
  public int state;
  public final TempActivity activity;

  public ActivityContinuation(TempActivity activity, ContinuationImpl completion) {
    super(completion);
    this.activity = activity;
  }

  @Override
  public final Object invokeSuspend(Object obj) {
    this.value = obj;
    this.state |= Integer.MIN_VALUE;
    // Re-enters TempActivity.runAction with a null argument and this frame, after setting the top bit of
    // state.
    return TempActivity.runAction(activity, null, this);
  }
}
