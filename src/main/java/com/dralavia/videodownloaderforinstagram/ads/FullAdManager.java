/*
 * Keeps one lazily loaded AdMob interstitial in a singleton. showAd checks the frequency rule
 * first, then either shows the loaded ad or starts a load for a later call. A shown ad is dropped,
 * so the next call loads a new one. Each show is recorded against the rule and stamped in User,
 * and only the splash source also stamps the splash time.
 */
package com.dralavia.videodownloaderforinstagram.ads;

import android.app.Activity;
import android.content.Context;

import com.cc.promote.interstitial.InterstitialController;
import com.cc.promote.interstitial.InterstitialFrequency;
import com.dralavia.videodownloaderforinstagram.download.AdManager;
import com.dralavia.videodownloaderforinstagram.download.GaTracker;
import com.dralavia.videodownloaderforinstagram.vo.User;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The network interstitial ("really ad"), and the frequency rule that every full-screen ad
 * follows: the daily count and the interval of the promotion config.
 */
public class FullAdManager {

    private static FullAdManager instance;
    private InterstitialAd interstitialAd;
    private FullAdHelper.AdClosedListener closeListener;

    public static synchronized FullAdManager getInstance() {
        if (instance == null) {
            instance = new FullAdManager();
        }
        return instance;
    }

    /**
     * The GA label of a show source: 1 splash, 2 download completed, 3 back from background.
     */
    public static String getSourceLabel(int source) {
        // Source 2, for example, gives "download completed"; any number outside 1 to 3 gives an
        // empty label.
        switch (source) {
            case 1:
                return "splash";
            case 2:
                return "download completed";
            case 3:
                return "back from background";
            default:
                return "";
        }
    }

    public boolean shouldShowFullAd(Context context) {
        return InterstitialController.getInstance().canShowInterstitial(context);
    }

    public boolean isFullAdReady() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    /**
     * Counts one full-screen ad against the frequency rule.
     */
    public void recordShow(Context context) {
        InterstitialFrequency.getInstance().updateLastShowTime(context);
        InterstitialFrequency.getInstance().incrementShowCount(context);
    }

    /**
     * Shows the loaded interstitial when the rule allows one and returns whether it showed;
     * without a loaded ad it only starts a load.
     */
    public boolean showAd(Activity activity, int source) {
        // When the rule refuses, no load is started either.
        if (!shouldShowFullAd(activity)) {
            return false;
        }
        if (!isFullAdReady()) {
            load(activity);
            return false;
        }
        interstitialAd.show();
        // Cleared right after show, so isFullAdReady is false and the next showAd call loads a
        // fresh ad.
        interstitialAd = null;
        recordShow(activity);
        if (source == 1) {
            User.getInstance(activity).setLastShowSplashAdTime(System.currentTimeMillis());
        }
        User.getInstance(activity).setLastShowFullAdTime(System.currentTimeMillis());
        User.getInstance(activity).save(activity);
        GaTracker.sendEvent(activity, "really full ad", "show full ad", getSourceLabel(source));
        return true;
    }

    private void load(Context context) {
        // A load is skipped while an ad object exists, loading or loaded, and while AdManager
        // reports an ad error.
        if (interstitialAd != null || AdManager.isAdError(context)) {
            return;
        }
        // Built on the application context, not on the activity passed in.
        interstitialAd = new InterstitialAd(context.getApplicationContext());
        interstitialAd.setAdUnitId("ADMOB_UNIT_ID_FULL_INTERSTITIAL");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // The listener is read when the ad closes, so the last one set wins; with none
                // set, the close is ignored.
                if (closeListener != null) {
                    closeListener.onAdClosed();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Dropping the failed object lets the next showAd start a new load.
                interstitialAd = null;
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public void setCloseListener(FullAdHelper.AdClosedListener listener) {
        closeListener = listener;
    }
}
