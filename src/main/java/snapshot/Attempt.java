package snapshot;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.Job;

/**
 * A single attempt. phase starts as Pending, and committedEpoch stays null until the first
 * successful tryCommit.
 */
public final class Attempt {
  public boolean dispatched;
  public boolean prepareReturned;
  public Job job;
  public Long committedEpoch;
  public final String attemptId;
  public final long serial;
  public final CompletableDeferred<Long> result;
  public final CompletableDeferred<Unit> stopped;
  public AttemptStatus phase;

  public Attempt(String attemptId, long epoch) {
    Intrinsics.checkNotNullParameter(attemptId, "attemptId");
    this.attemptId = attemptId;
    this.serial = epoch;
    this.result = CompletableDeferredKt.CompletableDeferred((Job) null);
    this.stopped = CompletableDeferredKt.CompletableDeferred((Job) null);
    this.phase = AttemptStatus.Pending;
  }

  /**
   * Only the first call wins. It records the epoch and passes it to result while holding the lock.
   * Later calls return false and keep the first epoch.
   */
  public final boolean tryCommit(long epoch) {
    synchronized (this) {
      if (this.committedEpoch == null) {
        this.committedEpoch = Long.valueOf(epoch);
        this.result.complete(Long.valueOf(epoch));
        return true;
      }
    }
    return false;
  }
}
