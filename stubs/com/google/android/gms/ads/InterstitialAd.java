/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads, not served): the members the app
 * calls, with no ads behind them. Every load answers on the main thread that no ad is available;
 * a view asked to show an ad stays empty.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        AdListener.answerNoFill(listener);
    }

    /** Never loaded: no ad is ever available. */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
