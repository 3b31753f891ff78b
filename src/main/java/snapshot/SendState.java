package snapshot;

/**
 * Send progress states. $ENTRIES wraps values() in declaration order.
 */
public enum SendState {
  Need,
  Sent,
  Waiting,
  Failed;

  private static final l7.a_2 $ENTRIES = new l7.b_2(values());

  SendState() {}
}
