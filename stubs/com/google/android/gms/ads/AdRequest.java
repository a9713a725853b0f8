/*
 * Plain stand-in for the Google Mobile Ads request, built as AdRequest.Builder().build(). It
 * carries nothing: the AdView stand-in loads no ads.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
