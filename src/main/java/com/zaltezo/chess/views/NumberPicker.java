/*
 * A NumberPicker fixed to the range 1 to 4 that can set the typeface of its text field.
 */
package com.zaltezo.chess.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * The level picker: the computer's search depth, 1 to 4 plies.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinValue(1);
        setMaxValue(4);
    }

    public void setTypeface(Typeface typeface) {
        // The typeface goes only to EditText children, the field that shows the value.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof EditText) ((EditText) child).setTypeface(typeface);
        }
    }
}
