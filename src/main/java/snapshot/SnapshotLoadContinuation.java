package snapshot;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.sync.Mutex;

public final class SnapshotLoadContinuation extends ContinuationImpl {
  public String accountSid;
  public String envelopeId;
  public String sessionId;
  public Mutex caller;
  public int step;
  public long accountEpoch;
  public long keyAliasVersion;
  public long deadline;
  public Object value;
  public int state;

  public final ServiceController outer;

  public SnapshotLoadContinuation(ServiceController outer, ContinuationImpl completion) {
    super(completion);
    this.outer = outer;
  }

  @Override
  public final Object invokeSuspend(Object obj) {
    this.value = obj;
    this.state |= Integer.MIN_VALUE;
    // Re-enters beginSnapshot with null and zero arguments and this frame, after setting the
    // top bit of state.
    return outer.beginSnapshot(null, null, 0, 0L, null, 0L, 0L, this);
  }
}
