/*
 * Three-way answer: consumed, not consumed, or unknown.
 */
package snapshot;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ConsumeState {
    Consumed,
    NotConsumed,
    Indeterminate;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
