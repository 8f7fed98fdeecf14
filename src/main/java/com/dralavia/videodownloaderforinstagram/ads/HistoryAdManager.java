/*
 * Caches native ads for the history screen with a current and a next CardAdController. Each fills
 * a detached, invisible native_ad_cache container through a HistoryAdView. preload creates the
 * first pair once, preloadNext refills the next slot at most once per 30 seconds, and showCachedAd
 * promotes the next container after 45 seconds before attaching the current one to a parent. Each
 * HistoryAdView posts AdEventMessage(0) on EventBus when its ad loads. release destroys both
 * loaders and clears the shared instance, so the next getInstance builds a fresh manager.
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
import com.cc.promote.ad.AdConfig;
import com.cc.promote.ad.AdViewHolder;
import com.cc.promote.prefs.AdChannelUtils;
import com.cc.promote.utils.SlideShineButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.config.AdConfigUtils;
import com.dralavia.videodownloaderforinstagram.download.AdManager;
import com.dralavia.videodownloaderforinstagram.event.AdEventMessage;
import com.dralavia.videodownloaderforinstagram.vo.User;

import org.greenrobot.eventbus.EventBus;

public class HistoryAdManager {
    /**
     * Created by getInstance and set back to null by release.
     */
    private static HistoryAdManager instance;
    private CardAdController currentLoader;
    private ViewGroup currentView;
    /**
     * Set when preloadNext starts a load.
     */
    private boolean loading;
    private long lastSwapTime;
    private Context context;
    private Activity activity;
    private CardAdController nextLoader;
    private ViewGroup nextView;
    /**
     * Epoch milliseconds of the last preloadNext that passed the throttle; starting at 0 lets the
     * first call through.
     */
    private long lastLoadTime;
    private boolean attached;

    public static synchronized HistoryAdManager getInstance() {
        if (instance == null) {
            instance = new HistoryAdManager();
        }
        return instance;
    }

    /**
     * Creates the current pair only while currentLoader is null, storing activity and context for
     * the config and views.
     */
    public synchronized void preload(Activity activity) {
        if (currentLoader == null && activity != null) {
            this.activity = activity;
            context = activity;
            currentLoader = new CardAdController();
            currentView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.native_ad_cache, null);
            currentView.setVisibility(View.INVISIBLE);
            currentLoader.show(activity, currentView, adConfig, new HistoryAdView());
        }
    }

    /**
     * Returns early when a filled next container is waiting, or when the last accepted load is
     * under 30 seconds old. For example, after an accepted load at 0 s, a call at 20 s is skipped
     * and one at 35 s loads again.
     */
    public synchronized void preloadNext(Activity activity) {
        if (activity != null) {
            if (nextView != null && nextView.getChildCount() > 0) {
                return;
            }
            if ((System.currentTimeMillis() - lastLoadTime) < 30000) {
                return;
            } else {
                // The time is stamped before loading starts, so even a load that never fills
                // blocks new attempts for 30 seconds.
                lastLoadTime = System.currentTimeMillis();
            }

            this.activity = activity;
            context = activity;
            loading = true;
            nextView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.native_ad_cache, null);
            nextView.setVisibility(View.INVISIBLE);
            // An unfilled earlier next loader is destroyed before its replacement starts.
            if (nextLoader != null) {
                nextLoader.destroy();
            }
            nextLoader = new CardAdController();
            nextLoader.show(activity, nextView, adConfig, new HistoryAdView());
        }
    }

    public boolean hasCachedAd() {
        if (currentView != null && currentView.getChildCount() > 0) {
            return true;
        }
        if (nextView != null && nextView.getChildCount() > 0) {
            return true;
        }
        return false;
    }

    public boolean showCachedAd(ViewGroup parent) {
        try {
            // switch to the preloaded ad once the shown one is older than 45s
            if (((System.currentTimeMillis() - lastSwapTime) > 45000) && nextView != null && nextView.getChildCount() > 0) {
                // The old current loader is destroyed and the next pair moves into its slot,
                // leaving next empty for preloadNext.
                if (currentLoader != null) {
                    currentLoader.destroy();
                    currentLoader = null;
                }
                currentLoader = nextLoader;
                nextLoader = null;
                currentView = nextView;
                nextView = null;
                // Restarts the 45 second window. A call at 30 s after a swap keeps the current ad,
                // and one at 50 s swaps if next is filled.
                lastSwapTime = System.currentTimeMillis();
            }
            if (currentView != null) {
                attached = true;
                // Clear the target and detach the container from any earlier parent first, because
                // Android's addView throws for a view that already has a parent.
                parent.removeAllViews();

                ViewGroup parentGroup = (ViewGroup) currentView.getParent();
                if (parentGroup != null) {
                    parentGroup.removeAllViews();
                }
                parent.addView(currentView);
                currentView.setVisibility(View.VISIBLE);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void resume() {
        if (currentLoader != null) {
            currentLoader.resume();
        }
    }

    /**
     * Detaches the current container from whatever holds it but keeps it cached for a later
     * showCachedAd; every child of that parent is removed.
     */
    public void removeCachedView() {
        if (currentView != null) {
            ViewGroup parentGroup = (ViewGroup) currentView.getParent();
            if (parentGroup != null) {
                parentGroup.removeAllViews();
            }
        }
    }

    public void pause() {
        if (currentLoader != null) {
            currentLoader.pause();
        }
    }

    /**
     * Destroys both loaders and drops views, context, config and the shared instance, so a later
     * getInstance starts from an empty manager.
     */
    public void release() {
        if (currentLoader != null) {
            currentLoader.destroy();
            currentLoader = null;
        }
        if (nextLoader != null) {
            nextLoader.destroy();
            nextLoader = null;
        }
        currentView = null;
        nextView = null;
        instance = null;
        context = null;
        adConfig = null;
    }

    //ads config
    private AdConfig adConfig = new AdConfig() {

        @Override
        public String getPromoteId() {
            return AdConfigUtils.isFacebookApp(context) ? "PROMOTE_ID_HISTORY_ALT" : "PROMOTE_ID_HISTORY";
        }

        @Override
        public String getPromoteTagIds() {
            return "";
        }

        @Override
        public String getAdmobAdvancedId() {
            return AdConfigUtils.isFacebookApp(context) ? "ADMOB_UNIT_ID_HISTORY_ADVANCED_ALT" : "ADMOB_UNIT_ID_HISTORY_ADVANCED";
        }

        @Override
        public String getAdmobNativeId() {
            return AdConfigUtils.isFacebookApp(context) ? "ADMOB_UNIT_ID_HISTORY_NATIVE_ALT" : "ADMOB_UNIT_ID_HISTORY_NATIVE";
        }

        @Override
        public String getAdmobInterstitialId() {
            return "";
        }

        @Override
        public String getFacebookPlacementId() {
            return "";
        }

        @Override
        public String getAdmobBannerId() {
            return "";
        }

        @Override
        public AdSize getAdSize() {
            // Screen width in dp minus 36, with a fixed height of 120; a 360 dp screen gives
            // 324x120.
            int adWidth = (int) (context.getResources().getDisplayMetrics().widthPixels
                    / context.getResources().getDisplayMetrics().density - 36);
            return new AdSize(adWidth, 120);
        }

        @Override
        public boolean isAdEnabled() {
            return !AdManager.isAdError(context);
        }

        @Override
        public boolean isPreloadEnabled() {
            return false;
        }

        @Override
        public boolean isAdmobExtraEnabled() {
            return false;
        }

        @Override
        public boolean isMobvistaEnabled() {
            return User.getInstance(context).isEnableMobvista();
        }

        @Override
        public boolean isInlineAd() {
            return true;
        }

        @Override
        public boolean isVideoEnabled() {
            return false;
        }

        @Override
        public String getAdOrder(Context context) {
            // A debug-enabled user with a non-empty stored order overrides the channel default.
            if (User.getInstance(context).isDebugEnable && !TextUtils.isEmpty(User.getInstance(context).getAdOrder())) {
                return User.getInstance(context).getAdOrder();
            }
            return AdChannelUtils.getDefaultAdOrder(context);
        }

        @Override
        public boolean isCompactAd() {
            // Compact, unlike the full-card and funny configs.
            return true;
        }

        @Override
        public int getRefreshInterval() {
            return -1;
        }

        @Override
        public boolean isTestMode() {
            return false;
        }

        @Override
        public AdRequest.Builder createAdRequestBuilder(Context context) {
            return new AdRequest.Builder();
        }
    };

    class HistoryAdView extends AdViewHolder {

        View view = null;

        public HistoryAdView() {
            // Inflates item_history_ad hidden until onAdLoaded shows it.
            view = LayoutInflater.from(context).inflate(R.layout.item_history_ad, null);
            view.setVisibility(View.GONE);
        }

        @Override
        public ImageView getCoverImage() {
            return (ImageView) view.findViewById(R.id.cover_image);
        }

        @Override
        public ImageView getIconImage() {
            return (ImageView) view.findViewById(R.id.icon_image);
        }

        @Override
        public TextView getTitleView() {
            return (TextView) view.findViewById(R.id.title);
        }

        @Override
        public TextView getBodyView() {
            return (TextView) view.findViewById(R.id.body);
        }

        @Override
        public TextView getCallToActionView() {
            return getActionButton();
        }

        public SlideShineButton getActionButton() {
            return (SlideShineButton) view.findViewById(R.id.btn_action);
        }

        @Override
        public View getFacebookLayout() {
            return view.findViewById(R.id.fan_native_layout);
        }

        @Override
        public View getAdmobLayout() {
            return view.findViewById(R.id.admob_native_layout);
        }

        @Override
        public void onCoverSize(int width, int height) {
        }

        @Override
        public boolean onFullAd(boolean isFullAd) {
            return false;
        }

        @Override
        public void onAdClick(byte adType) {
            // A click is only logged here; unlike the other holders, ActivityUtils is not called.
            AdManager.logAdEvent(context, adType + "", "Native", "click", "历史页面");
        }

        @Override
        public void onAdLoaded(byte adType) {
            view.setVisibility(View.VISIBLE);
            // Lets EventBus subscribers know an ad has loaded, passing 0 to the message.
            EventBus.getDefault().post(new AdEventMessage(0));
        }

        @Override
        public View getAdView() {
            return view;
        }

        @Override
        public View getAdChoicesView() {
            return view.findViewById(R.id.adchoice);
        }
    }
}
