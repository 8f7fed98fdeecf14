/*
 * Gates interstitial display on a daily show cap and a minimum gap since the last show, both read
 * through InterstitialFrequency, and holds one shared state value.
 */
package com.cc.promote.interstitial;

import android.content.Context;

import com.cc.promote.PromoteState;

public class InterstitialController {
    private static InterstitialController instance;
    /**
     * Starts as UNKNOW; only setState changes it.
     */
    private PromoteState.State state = PromoteState.State.UNKNOW;

    private InterstitialController() {
    }

    public synchronized static InterstitialController getInstance() {
        if (instance == null) {
            instance = new InterstitialController();
        }
        return instance;
    }

    /**
     * The interval is in minutes: 5 gives 300000 ms, so with a cap of 3, two shows today and the
     * last one six minutes ago, this returns true.
     */
    public boolean canShowInterstitial(Context context) {
        long millis = InterstitialFrequency.getInstance().getUpdateInterval(context) * 60 * 1000;
        int count = InterstitialFrequency.getInstance().getAdCount(context);
        int currShowCount = InterstitialFrequency.getInstance().getShowCount(context);
        return currShowCount < count && System.currentTimeMillis() - InterstitialFrequency.getInstance().getLastShowTime(context) >= millis;
    }

    public PromoteState.State getState() {
        return state;
    }

    public void setState(PromoteState.State state) {
        this.state = state;
    }
}
