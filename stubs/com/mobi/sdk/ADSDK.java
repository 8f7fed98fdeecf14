/*
 * Stand-in for the Altamob SDK (not served): the members the app calls, with no ads behind them.
 * A load answers on the main thread that no ad is available.
 */
package com.mobi.sdk;

import android.content.Context;

public class ADSDK {

    private static ADSDK instance;

    public static synchronized ADSDK getInstance(Context context) {
        if (instance == null) {
            instance = new ADSDK();
        }
        return instance;
    }

    public void init() {
    }
}
