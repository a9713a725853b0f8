package com.norberen.graphlite;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

/**
 * The on-screen keyboard. It is GONE while hidden, which isCustomKeyboardVisible reads.
 */
public class CustomKeyboardView extends KeyboardView {

    public CustomKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showWithAnimation(Animation animation) {
        setVisibility(View.VISIBLE);
        startAnimation(animation);
    }

    // The parent keeps drawing a GONE child while its animation runs.
    public void hideWithAnimation(Animation animation) {
        startAnimation(animation);
        setVisibility(View.GONE);
    }
}
