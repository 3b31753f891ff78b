/*
 * Four-value enum, Need, Sent, Waiting and Failed, with Kotlin's cached entries list.
 */
package snapshot;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SendState {
  Need,
  Sent,
  Waiting,
  Failed;

  private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

  SendState() {}
}
