package service;

import enums.EntryArrayList;
import enums.EntryList;

public enum SelectionAction {
    @json.JsonName("acceptSelected")
    ACCEPT_SELECTED,

    @json.JsonName("rejectSelected")
    REJECT_SELECTED;

    /**
     * Built once from values(), in declaration order.
     */
    private static final EntryList $ENTRIES = new EntryArrayList(values());
}
