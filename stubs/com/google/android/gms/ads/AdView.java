/*
 * Plain stand-in for the Google Mobile Ads banner, which is not rebuilt here. It is an empty view
 * that takes the place of the banner in the layout; it loads and shows no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }
}
