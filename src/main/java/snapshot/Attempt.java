package snapshot;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.Job;

/**
 * A single attempt. phase starts as Pending, and settled stays null until the first
 * successful settle.
 */
public final class Attempt {
  public boolean dispatched;
  public boolean prepareReturned;
  public Job job;
  public Long settled;
  public final String attemptId;
  public final long serial;
  public final CompletableDeferred<Long> result;
  public final CompletableDeferred<Unit> stopped;
  public AttemptState phase;

  public Attempt(String attemptId, long serial) {
    Intrinsics.checkNotNullParameter(attemptId, "attemptId");
    this.attemptId = attemptId;
    this.serial = serial;
    this.result = CompletableDeferredKt.CompletableDeferred((Job) null);
    this.stopped = CompletableDeferredKt.CompletableDeferred((Job) null);
    this.phase = AttemptState.Pending;
  }

  /**
   * Only the first call wins. It records the run time and passes it to result while holding the lock.
   * Later calls return false and keep the first run time.
   */
  public final boolean settle(long runTime) {
    synchronized (this) {
      if (this.settled == null) {
        this.settled = Long.valueOf(runTime);
        this.result.complete(Long.valueOf(runTime));
        return true;
      }
    }
    return false;
  }
}
