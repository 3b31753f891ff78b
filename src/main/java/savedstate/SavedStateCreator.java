/*
 * A Parcelable creator for CheckableSavedState. Both forms of createFromParcel build the state
 * from the parcel, and the form without a loader passes null as the class loader. newArray
 * supplies typed arrays for parcel array reads.
 */
package savedstate;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.CheckableSavedState;

/** Creates CheckableSavedState from a parcel. */
public final class SavedStateCreator implements Parcelable.ClassLoaderCreator<CheckableSavedState> {

    /** kind is the tag of the merged creator class; 11 is CheckableSavedState's. */
    public SavedStateCreator(int kind) {
    }

    @Override
    public CheckableSavedState createFromParcel(Parcel in, ClassLoader loader) {
        return new CheckableSavedState(in, loader);
    }

    @Override
    public CheckableSavedState createFromParcel(Parcel in) {
        return new CheckableSavedState(in, null);
    }

    @Override
    public CheckableSavedState[] newArray(int size) {
        return new CheckableSavedState[size];
    }
}
