/*
 * Starts the slide-down or slide-up animation on the given view, loading the animation from its
 * resource on every call.
 */
package com.norberen.graphlite;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * Slide animations of the top bar.
 */
public class Fx {

    public static void slide_down(Context ctx, View v) {
        v.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.slide_down));
    }

    public static void slide_up(Context ctx, View v) {
        v.startAnimation(AnimationUtils.loadAnimation(ctx, R.anim.slide_up));
    }
}
