package com.google.android.material.button;

import android.content.Context;
import android.os.Parcelable;
import android.widget.Button;

import app.ui.CheckableSavedState;
import app.ui.CheckedChangeListener;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Material's MaterialButton (its AAR is not on Maven Central): a checkable button
 * that tells its listeners of a change and keeps its checked state across a save and restore.
 */
public class MaterialButton extends Button {
    private final Set<CheckedChangeListener> listeners = new LinkedHashSet<>();
    private boolean checked;

    public MaterialButton(Context context) {
        super(context);
    }

    public void addOnCheckedChangeListener(CheckedChangeListener listener) {
        listeners.add(listener);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            for (CheckedChangeListener listener : listeners) {
                listener.onCheckedChanged(this, checked);
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        CheckableSavedState state = new CheckableSavedState(super.onSaveInstanceState());
        state.checked = checked;
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        CheckableSavedState saved = (CheckableSavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        setChecked(saved.checked);
    }
}
