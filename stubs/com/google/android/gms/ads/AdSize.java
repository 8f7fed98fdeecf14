/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads, not served): the members the app
 * calls, with no ads behind them. Every load answers on the main thread that no ad is available;
 * a view asked to show an ad stays empty.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    private final int width;
    private final int height;

    /** A size in dp. */
    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidthInPixels(Context context) {
        return (int) (width * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public int getHeightInPixels(Context context) {
        return (int) (height * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
