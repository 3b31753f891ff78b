/*
 * Two selection actions, written and read by Gson under the camel-case names acceptSelected and
 * rejectSelected.
 */
package service;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SelectionAction {
    @com.google.gson.annotations.SerializedName("acceptSelected")
    ACCEPT_SELECTED,

    @com.google.gson.annotations.SerializedName("rejectSelected")
    REJECT_SELECTED;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
