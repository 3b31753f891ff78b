package service;

import enums.EntryArrayList;
import enums.EntryList;

public enum ServiceAction {
    STOP,
    START,
    TOGGLE;

    /**
     * Built once from values(), in declaration order.
     */
    private static final EntryList $ENTRIES = new EntryArrayList(values());
}
