/*
 * Two-value enum, None or OpenApp, with Kotlin's cached entries list.
 */
package snapshot;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LaunchAction {
  None,
  OpenApp;

  private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

  LaunchAction() {}
}
