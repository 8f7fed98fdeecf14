/*
 * Stand-in for the Altamob SDK (not served): the members the app calls, with no ads behind them.
 * A load answers on the main thread that no ad is available.
 */
package com.mobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class ADNatived {

    private final String placementId;

    public ADNatived(Context context, String placementId, int count) {
        this.placementId = placementId;
    }

    public void loadAd(final ADListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(ADError.NO_FILL, placementId);
                }
            });
        }
    }

    public void registerViewForInteraction(AD ad, View view) {
    }

    public void destroy() {
    }
}
