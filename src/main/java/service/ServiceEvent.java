/*
 * Enumerates two service lifecycle events: created and destroyed.
 */
package service;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ServiceEvent {
    SERVICE_CREATED,
    SERVICE_DESTROYED;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
