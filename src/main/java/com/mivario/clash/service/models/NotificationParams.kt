/*
 * Parcels title, stopText and onlyStatisticsProxy in that order, and CREATOR reads them back in
 * the same order, so both sides must change together.
 */
package com.mivario.clash.service.models

import android.os.Parcel
import android.os.Parcelable

/** What the foreground notification shows: the profile name as title and the stop action's text. */
data class NotificationParams(
    val title: String = "",
    val stopText: String = "",
    val onlyStatisticsProxy: Boolean = false,
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(stopText)
        // The flag travels as an int, 1 or 0; any non-zero int reads back as true.
        dest.writeInt(if (onlyStatisticsProxy) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NotificationParams> {
            // A null string from the parcel becomes empty, matching the constructor defaults.
            override fun createFromParcel(source: Parcel) =
                NotificationParams(source.readString() ?: "", source.readString() ?: "", source.readInt() != 0)

            override fun newArray(size: Int) = arrayOfNulls<NotificationParams>(size)
        }
    }
}
