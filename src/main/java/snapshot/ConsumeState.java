package snapshot;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/**
 * Declaration order fixes the ordinal values, so reordering changes them.
 */
public enum ConsumeState {
    Consumed,
    NotConsumed,
    Indeterminate;

    private static final EnumEntries $ENTRIES = new EnumEntriesList(values());
}
