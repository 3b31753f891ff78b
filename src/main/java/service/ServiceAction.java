/*
 * Enumerates the stop, start and toggle commands for the service.
 */
package service;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ServiceAction {
    STOP,
    START,
    TOGGLE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
