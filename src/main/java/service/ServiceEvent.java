package service;

import enums.EntryArrayList;
import enums.EntryList;

public enum ServiceEvent {
    SERVICE_CREATED,
    SERVICE_DESTROYED;

    /**
     * Built once from values(), in declaration order.
     */
    private static final EntryList $ENTRIES = new EntryArrayList(values());
}
