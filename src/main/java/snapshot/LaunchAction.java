package snapshot;

/**
 * Two launch choices. $ENTRIES wraps values() in declaration order.
 */
public enum LaunchAction {
  None,
  OpenApp;

  private static final l7.a_2 $ENTRIES = new l7.b_2(values());

  LaunchAction() {}
}
