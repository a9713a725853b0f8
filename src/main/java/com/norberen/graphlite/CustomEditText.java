package com.norberen.graphlite;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The function input field; typing goes through the custom keyboard.
 */
public class CustomEditText extends EditText {

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
