/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads, not served): the members the app
 * calls, with no ads behind them. Every load answers on the main thread that no ad is available;
 * a view asked to show an ad stays empty.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    /** Posts the no-fill answer of a load to the main thread. */
    static void answerNoFill(final AdListener listener) {
        if (listener == null) {
            return;
        }
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }
}
