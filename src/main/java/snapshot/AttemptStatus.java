/*
 * $ENTRIES holds the Kotlin entries list in declaration order: Pending, Committed, Stopping.
 */
package snapshot;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Lifecycle of an Attempt, which always starts in Pending.
 */
public enum AttemptStatus {
  Pending,
  Committed,
  Stopping;

  private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

  AttemptStatus() {}
}
