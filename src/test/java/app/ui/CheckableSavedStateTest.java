/*
 * Checks that CheckableSavedState writes its checked flag to a Parcel and reads it back through
 * both CREATOR paths, the plain one and the ClassLoaderCreator one, and that a stored int other
 * than 1 reads as unchecked.
 */
package app.ui;

import static org.junit.Assert.*;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckableSavedStateTest {
    /**
     * Writes, rewinds to position 0 so reading starts at the written data, and reads through the
     * class-loader path only when a loader is given.
     */
    private static CheckableSavedState roundTrip(Parcelable state, ClassLoader loader) {
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        CheckableSavedState read = loader == null ? CheckableSavedState.CREATOR.createFromParcel(parcel)
                : ((Parcelable.ClassLoaderCreator<CheckableSavedState>) CheckableSavedState.CREATOR).createFromParcel(parcel, loader);
        parcel.recycle();
        return read;
    }

    @Test
    public void parcelRoundTrip() {
        CheckableSavedState state = new CheckableSavedState(AbsSavedState.EMPTY_STATE);
        state.checked = true;
        assertTrue(roundTrip(state, null).checked);
        assertTrue(roundTrip(state, getClass().getClassLoader()).checked);
        state.checked = false;
        assertFalse(roundTrip(state, null).checked);
        // Only a stored 1 reads as checked.
        Parcel parcel = Parcel.obtain();
        // A null parcelable where the superstate goes, then 2 where the flag goes.
        parcel.writeParcelable(null, 0);
        parcel.writeInt(2);
        parcel.setDataPosition(0);
        assertFalse(CheckableSavedState.CREATOR.createFromParcel(parcel).checked);
        parcel.recycle();
        // newArray only sizes the array; its slots are unset.
        assertEquals(3, CheckableSavedState.CREATOR.newArray(3).length);
    }
}
