/*
 * Three service stages, START, PENDING and STOP; $ENTRIES lists them in declaration order.
 */
package snapshot;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Declaration order fixes the ordinal values, so reordering changes them.
 */
public enum Stage {
    START,
    PENDING,
    STOP;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
