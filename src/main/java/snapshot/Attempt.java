package snapshot;

/**
 * A single attempt. state starts as Pending, and committedEpoch stays null until the first
 * successful tryCommit.
 */
public final class Attempt {
  public boolean closing;
  public boolean finished;
  public B7.D_2 job;
  public Long committedEpoch;
  public final String attemptId;
  public final long epoch;
  public final B7.n_2 epochs;
  public final B7.n_2 outcomes;
  public AttemptState state;

  public Attempt(String attemptId, long epoch) {
    s7.h_2.e(attemptId, "attemptId");
    this.attemptId = attemptId;
    this.epoch = epoch;
    this.epochs = B7.A_2.a();
    this.outcomes = B7.A_2.a();
    this.state = AttemptState.Pending;
  }

  /**
   * Only the first call wins. It records the epoch and passes it to epochs while holding the lock.
   * Later calls return false and keep the first epoch.
   */
  public final boolean tryCommit(long epoch) {
    synchronized (this) {
      if (this.committedEpoch == null) {
        this.committedEpoch = Long.valueOf(epoch);
        this.epochs.Q(Long.valueOf(epoch));
        return true;
      }
    }
    return false;
  }
}
