/*
 * Parcel helper that passes an ObjectWrapper across a binder call as a strong binder reference.
 */
package parcel;

import android.os.Parcel;

import wrapper.ObjectWrapper;

public final class ParcelUtils {
    /** Writes the wrapper's binder, or null. */
    public static void writeWrapper(Parcel parcel, ObjectWrapper wrapper) {
        parcel.writeStrongBinder(wrapper == null ? null : wrapper.asBinder());
    }
}
