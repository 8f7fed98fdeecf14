/*
 * Holds two CardAdController slots in a singleton: the shown ad and a pending one, each drawing
 * into its own inflated container, which is kept detached and invisible. preloadAd fills the shown
 * slot once, and showAd moves its container into the tab once the container has children.
 * preloadPendingAd starts the replacement, and destroyAd detaches the card and promotes the
 * replacement if it has loaded. Both loads use adConfig, which picks AdMob and Mobvista units by
 * AdConfigUtils.isFacebookApp and reads the last Activity stored in context.
 */
package com.dralavia.videodownloaderforinstagram.ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cc.promote.CardAdController;
import com.cc.promote.nativead.NativeAdConfig;
import com.cc.promote.nativead.NativeAdListener;
import com.cc.promote.prefs.AdChannelUtils;
import com.cc.promote.utils.SlideShineButton;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.config.AdConfigUtils;
import com.dralavia.videodownloaderforinstagram.download.ActivityUtils;
import com.dralavia.videodownloaderforinstagram.download.AdManager;
import com.dralavia.videodownloaderforinstagram.event.AdEventMessage;
import com.dralavia.videodownloaderforinstagram.vo.User;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import org.greenrobot.eventbus.EventBus;

/**
 * The native card of the download tab. Like the history cache it keeps the shown ad and one
 * pending ad, each loaded off screen into its own container; AdEventMessage(2) tells the tab that
 * an ad is ready.
 */
public class NativeAdManager {

    private static NativeAdManager instance;
    /**
     * The controller of the ad shown on the tab; once set it stays non-null, so preloadAd does
     * nothing again and destroyAd can only replace it.
     */
    private CardAdController adManager;
    private CardAdController pendingAdManager;
    private ViewGroup adContainer;
    private ViewGroup pendingContainer;
    /**
     * The last Activity passed to a preload; adConfig and every HomeAdListener read it, so it must
     * be set before a listener is built.
     */
    private Context context;
    /**
     * Throttles preloadPendingAd() to one request per 30 s.
     */
    private long lastLoadTime = 0;

    private NativeAdConfig adConfig = new NativeAdConfig() {

        @Override
        public boolean isMobvistaEnabled() {
            return User.getInstance(context).isEnableMobvista();
        }

        @Override
        public boolean isAdmobBannerEnabled() {
            return !AdManager.isAdError(context);
        }

        @Override
        public boolean isFanBannerEnabled() {
            return false;
        }

        @Override
        public int getBackgroundColor() {
            return -1;
        }

        @Override
        public boolean isCompactLayout() {
            return false;
        }

        @Override
        public boolean isVideoAdEnabled() {
            return false;
        }

        @Override
        public boolean isAdmobNativeEnabled() {
            return true;
        }

        @Override
        public String getAdmobNativeId() {
            // The Facebook-app check selects one of two unit sets, and the same split applies to
            // the secondary, banner and Mobvista ids below.
            return AdConfigUtils.isFacebookApp(context) ? "ADMOB_UNIT_ID_HOME_1" : "ADMOB_UNIT_ID_HOME_2";
        }

        @Override
        public String getSecondaryAdmobNativeId() {
            return AdConfigUtils.isFacebookApp(context) ? "ADMOB_UNIT_ID_HOME_3" : "ADMOB_UNIT_ID_HOME_4";
        }

        @Override
        public String getAdmobBannerId() {
            return AdConfigUtils.isFacebookApp(context) ? "" : "ADMOB_UNIT_ID_HOME_BANNER";
        }

        @Override
        public String getFanPlacementId() {
            return "";
        }

        @Override
        public String getMobvistaUnitId() {
            return AdConfigUtils.isFacebookApp(context) ? "AD_UNIT_ID_HOME_1" : "AD_UNIT_ID_HOME_2";
        }

        @Override
        public String getSecondaryFanPlacementId() {
            return "";
        }

        @Override
        public String getSecondaryAdmobBannerId() {
            return "";
        }

        @Override
        public AdRequest.Builder getAdRequestBuilder(Context context) {
            return new AdRequest.Builder();
        }

        @Override
        public boolean isFanEnabled() {
            return !AdManager.isAdError(context);
        }

        // The screen width less 32 dp, at least 250 dp high.
        @Override
        public AdSize getAdSize() {
            // Example: a 1080-pixel screen at density 3 is 360 dp wide, so the ad is 328 by 328; a
            // screen under 282 dp wide gets height 250.
            int adWidth = (int) (context.getResources().getDisplayMetrics().widthPixels
                    / context.getResources().getDisplayMetrics().density - 32);
            return new AdSize(adWidth, Math.max(adWidth, 250));
        }

        @Override
        public boolean isTestMode() {
            return false;
        }

        @Override
        public String getAdOrder(Context context) {
            // A user order is used only while User's debug flag is on and the order is not empty;
            // otherwise the config's ad_order, or the built-in order, comes through
            // AdChannelUtils.
            return User.getInstance(context).isDebugEnable && !TextUtils.isEmpty(User.getInstance(context).getAdOrder()) ? User.getInstance(context).getAdOrder() : AdChannelUtils.getDefaultAdOrder(context);
        }
    };

    /**
     * Inflates its own card, which stays GONE until an ad is bound into it.
     */
    class HomeAdListener extends NativeAdListener {
        View adView;

        HomeAdListener() {
            adView = LayoutInflater.from(context).inflate(R.layout.native_ad_layout, null);
            // Hidden until onAdLoaded, so an empty card never shows.
            adView.setVisibility(View.GONE);
        }

        /**
         * Replaces the base version, which forwards to getActionView; since getActionView here
         * calls this method, the pair resolves to the button found in adView instead of calling
         * each other.
         */
        public SlideShineButton getActionButton() {
            return (SlideShineButton) adView.findViewById(R.id.btn_action);
        }

        @Override
        public ImageView getCoverImage() {
            return (ImageView) adView.findViewById(R.id.cover_image);
        }

        @Override
        public ImageView getIconImage() {
            return (ImageView) adView.findViewById(R.id.icon_image);
        }

        @Override
        public TextView getTitleView() {
            return (TextView) adView.findViewById(R.id.title);
        }

        @Override
        public TextView getBodyView() {
            return (TextView) adView.findViewById(R.id.body);
        }

        @Override
        public TextView getActionView() {
            return getActionButton();
        }

        @Override
        public View getFanNativeLayout() {
            return adView.findViewById(R.id.fan_native_layout);
        }

        @Override
        public View getAdmobNativeLayout() {
            return adView.findViewById(R.id.admob_native_layout);
        }

        /**
         * Left empty, so the layout is not resized.
         */
        @Override
        public void adjustLayout(int heightDp, int topMarginDp) {
        }

        @Override
        public void onAdClick(byte adType) {
            AdManager.logAdEvent(context, adType + "", "Native", "click", "下载页面");
            // Called after each click is logged; the adType byte is logged as its decimal text.
            ActivityUtils.markExternalLaunch();
        }

        @Override
        public void onAdLoaded(byte adType) {
            // Makes this card visible; its container stays INVISIBLE until showAd attaches it.
            adView.setVisibility(View.VISIBLE);
            EventBus.getDefault().post(new AdEventMessage(2));
        }

        @Override
        public boolean interceptClick(boolean isFan) {
            return false;
        }

        @Override
        public View getAdView() {
            return adView;
        }

        @Override
        public View getAdChoiceView() {
            return adView.findViewById(R.id.adchoice);
        }
    }

    public static synchronized NativeAdManager getInstance() {
        if (instance == null) {
            instance = new NativeAdManager();
        }
        return instance;
    }

    public synchronized void preloadAd(Activity act) {
        // Any call after the first does nothing, even when the first ad has not loaded yet.
        if (adManager != null || act == null) {
            return;
        }
        context = act;
        adManager = new CardAdController();
        adContainer = (ViewGroup) LayoutInflater.from(act).inflate(R.layout.native_ad_cache, null);
        // Invisible and detached, so the ad loads into this container before it is ever on screen.
        adContainer.setVisibility(View.INVISIBLE);
        adManager.show(act, adContainer, adConfig, new HomeAdListener());
    }

    /**
     * Loads the ad that replaces the shown one, at most once every 30 s.
     */
    public synchronized void preloadPendingAd(Activity act) {
        // Skips when a pending ad has already loaded or the last request was under 30 s ago; for
        // example, a call 10 s after the previous one returns without loading.
        if (act == null || (pendingContainer != null && pendingContainer.getChildCount() > 0)
                || System.currentTimeMillis() - lastLoadTime < 30000) {
            return;
        }
        // The time is stamped before loading, so a failed load still blocks retries for 30 s.
        lastLoadTime = System.currentTimeMillis();
        context = act;
        pendingContainer = (ViewGroup) LayoutInflater.from(act).inflate(R.layout.native_ad_cache, null);
        pendingContainer.setVisibility(View.INVISIBLE);
        pendingAdManager = new CardAdController();
        pendingAdManager.show(act, pendingContainer, adConfig, new HomeAdListener());
    }

    /**
     * Puts the loaded ad into the tab's container; with none loaded yet it starts a load, and
     * AdEventMessage(2) follows when it is ready.
     */
    public void showAd(Activity act, ViewGroup parent) {
        // An empty container counts as not loaded: preloadAd then starts a load, or does nothing
        // if a controller already exists.
        if (adContainer == null || adContainer.getChildCount() == 0) {
            preloadAd(act);
            return;
        }
        try {
            // A view can have only one parent, so it is detached from the previous tab first;
            // otherwise addView would throw.
            if (adContainer.getParent() instanceof ViewGroup) {
                ((ViewGroup) adContainer.getParent()).removeView(adContainer);
            }
            // Clears whatever the tab held before, so only this card is shown.
            parent.removeAllViews();
            parent.addView(adContainer);
            adContainer.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the shown ad off the tab. When a pending ad is ready it replaces the shown one, which
     * is destroyed.
     */
    public void destroyAd() {
        if (adContainer != null && adContainer.getParent() instanceof ViewGroup) {
            ((ViewGroup) adContainer.getParent()).removeView(adContainer);
        }
        // A pending controller whose container is still empty is left loading and the shown one is
        // kept; the next showAd re-attaches that same card.
        if (pendingContainer != null && pendingContainer.getChildCount() > 0) {
            if (adManager != null) {
                adManager.destroy();
            }
            adManager = pendingAdManager;
            adContainer = pendingContainer;
            // Clearing the pending slot lets preloadPendingAd load again once 30 s have passed
            // since its last request.
            pendingAdManager = null;
            pendingContainer = null;
        }
    }

    /**
     * Pauses the shown card; the download tab calls it when it leaves the screen.
     */
    public void pauseAd() {
        // Does nothing before the first preloadAd.
        if (adManager != null) {
            adManager.pause();
        }
    }
}
