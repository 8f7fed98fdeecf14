/*
 * Stand-in for the Altamob SDK (not served): the members the app calls, with no ads behind them.
 * A load answers on the main thread that no ad is available.
 */
package com.mobi.sdk;

import java.util.List;

public interface ADListener {
    void onLoaded(List<AD> ads, String appKey);

    void onError(ADError error, String appKey);

    void onClick(AD ad, String appKey);

    void onShowed(AD ad, String appKey);
}
