package snapshot;

/**
 * Lifecycle of an Attempt, which always starts in Pending.
 */
public enum AttemptState {
  Pending,
  Committed,
  Stopping;

  private static final l7.a_2 $ENTRIES = new l7.b_2(values());

  AttemptState() {}
}
