package com.google.android.material.button;

import android.content.Context;
import android.widget.Button;

/** Stand-in for Material's MaterialButton (its AAR is not on Maven Central): the type only. */
public class MaterialButton extends Button {
    /**
     * Only a Context constructor exists here; Material's class also has AttributeSet constructors
     * for layout inflation.
     */
    public MaterialButton(Context context) {
        super(context);
    }
}
