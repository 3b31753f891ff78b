package app.ui;

import com.google.android.material.button.MaterialButton;

/**
 * Callback invoked when the checked state of a [MaterialButton] changes.
 */
public interface CheckedChangeListener {
  /**
   * Receives the button whose state changed and its new checked value.
   */
  void onCheckedChanged(MaterialButton button, boolean checked);
}
