/*
 * Saves a checked flag as an int after the superclass state, 1 for true and 0 for false, and
 * restores it in the same order.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

import savedstate.SavedStateCreator;
import android.view.AbsSavedState;

public final class CheckableSavedState extends AbsSavedState {

  public static final Parcelable.Creator<CheckableSavedState> CREATOR = new SavedStateCreator(11);

  public boolean checked;

  public CheckableSavedState(Parcel in, ClassLoader loader) {
    super(in, loader);
    if (loader == null) CheckableSavedState.class.getClassLoader();
    // Any int other than 1 reads back as false.
    checked = in.readInt() == 1;
  }

  @Override
  public final void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    out.writeInt(checked ? 1 : 0);
  }

  /**
   * The checked flag starts as false.
   */
  public CheckableSavedState(Parcelable superState) {
    super(superState);
  }
}
