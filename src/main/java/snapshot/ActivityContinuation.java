package snapshot;

import com.mivario.clash.TempActivity;

public final class ActivityContinuation extends k7.c_2 {
  public s7.n_2 channel;
  public Throwable error;

  public Object value;
  public int state;
  public final TempActivity activity;

  public ActivityContinuation(TempActivity activity, k7.c_2 completion) {
    super(completion);
    this.activity = activity;
  }

  @Override
  public final Object n(Object obj) {
    this.value = obj;
    this.state |= Integer.MIN_VALUE;
    // Re-enters TempActivity.a with a null argument and this frame, after setting the top bit of
    // state.
    return TempActivity.a(activity, null, this);
  }
}
