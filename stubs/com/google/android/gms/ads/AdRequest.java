/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads, not served): the members the app
 * calls, with no ads behind them. Every load answers on the main thread that no ad is available;
 * a view asked to show an ad stays empty.
 */
package com.google.android.gms.ads;

public class AdRequest {

    /** The answer to a load that found no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
