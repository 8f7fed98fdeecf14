/*
 * Keeps up to two native card ads loading ahead of use, a current one and a next one. Each is a
 * CardAdController filling a detached, invisible container inflated from native_ad_cache.
 * showFullCardAd first checks FullAdManager's gate. If nothing is filled it starts a load. If an
 * ad is cached it opens FullCardAdActivity, records show times in User and queues a replacement
 * load. showCachedAd promotes the next container to current after 45 seconds, or when the last
 * loaded ad had type 6, and then attaches the current container to the given parent. One shared
 * instance holds this state, and adConfig and every CardAdView read the context stored by the
 * latest preload or preloadNext.
 */
package com.dralavia.videodownloaderforinstagram.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.orhanobut.logger.Logger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.dralavia.videodownloaderforinstagram.MainTabActivity;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.activity.FullCardAdActivity;
import com.dralavia.videodownloaderforinstagram.config.AdConfigUtils;
import com.dralavia.videodownloaderforinstagram.download.ActivityUtils;
import com.dralavia.videodownloaderforinstagram.download.AdManager;
import com.dralavia.videodownloaderforinstagram.download.GaTracker;
import com.dralavia.videodownloaderforinstagram.event.CloseAdEvent;
import com.dralavia.videodownloaderforinstagram.myview.NoAnimButton;
import com.dralavia.videodownloaderforinstagram.vo.User;

import org.greenrobot.eventbus.EventBus;

public class FullCardAdManager {
    /**
     * Created lazily by the synchronized getInstance.
     */
    private static FullCardAdManager instance;
    /**
     * Set by preload and preloadNext. adConfig and CardAdView both read it, so one of those calls
     * must run before either is used.
     */
    private Context context;
    /**
     * Loader and container that showCachedAd attaches.
     */
    private CardAdController currentLoader;
    private ViewGroup currentView;
    /**
     * Loader and container being filled, waiting to replace the current pair.
     */
    private CardAdController nextLoader;
    private ViewGroup nextView;
    private boolean nextPending;
    /**
     * Epoch milliseconds of the last promotion from next to current. It starts at 0, so the first
     * showCachedAd with a filled next container always promotes it.
     */
    private long lastSwapTime;
    private boolean hasShown;

    /**
     * Ad type from the most recent onAdLoaded of any CardAdView. It is static and shared across
     * loaders.
     */
    private static int lastAdType;

    /**
     * Returns true only when an ad was already cached and the activity was started. A source of 1
     * also stamps the splash-ad time, and FullAdManager.getSourceLabel turns source into the
     * tracked event label.
     */
    public boolean showFullCardAd(Activity activity, int source) {
        boolean shown = false;
        if (FullAdManager.getInstance().shouldShowFullAd(activity)) {
            // Nothing is filled yet. Start the first load if no current container exists,
            // otherwise load into the next slot; nothing is shown on this call.
            if (!hasCachedAd()) {
                if (currentView == null) {
                    GaTracker.sendEvent(activity, "card full ad", "load ad", "");
                    preload(MainTabActivity.resolveActivity(activity));
                } else {
                    GaTracker.sendEvent(activity, "card full ad", "reload ad", "");
                    preloadNext(MainTabActivity.resolveActivity(activity));
                }
            } else {
                GaTracker.sendEvent(activity, "card full ad", "reload ad", "");
                // A replacement is queued before showing so a later showCachedAd can swap in a
                // fresh ad. preloadNext returns at once if a filled next container is already
                // waiting.
                preloadNext(MainTabActivity.resolveActivity(activity));
                activity.startActivity(new Intent(activity, FullCardAdActivity.class));
                if (source == 1) {
                    User.getInstance(activity).setLastShowSplashAdTime(System.currentTimeMillis());
                }
                // Both timestamps are written to User and persisted by save before FullAdManager
                // records the show.
                User.getInstance(activity).setLastShowFullAdTime(System.currentTimeMillis());
                User.getInstance(activity).save(activity);
                FullAdManager.getInstance().recordShow(activity);
                GaTracker.sendEvent(activity, "card full ad", "show full ad", FullAdManager.getSourceLabel(source));
                shown = true;
            }
        }
        return shown;
    }

    public static synchronized FullCardAdManager getInstance() {
        if (instance == null) {
            instance = new FullCardAdManager();
        }
        return instance;
    }

    /**
     * Creates the current pair only while currentLoader is null; a null activity is ignored.
     */
    public synchronized void preload(Activity activity) {
        if (currentLoader == null && activity != null) {
            context = activity;
            currentLoader = new CardAdController();
            // Inflated without a parent, so it stays detached and invisible until showCachedAd
            // adds it to a view.
            currentView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.native_ad_cache, null);
            currentView.setVisibility(View.INVISIBLE);
            currentLoader.show(activity, currentView, adConfig, new CardAdView());
        }
    }

    public synchronized void preloadNext(Activity activity) {
        // Skipped while a filled next container is waiting; showCachedAd promotes it to current.
        // A next loader whose container is still empty is destroyed and replaced by a new load.
        if (activity != null) {
            if (nextView != null && nextView.getChildCount() > 0) {
                return;
            }
            if (nextLoader != null) {
                nextLoader.destroy();
            }
            context = activity;
            nextPending = true;
            nextView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.native_ad_cache, null);
            nextView.setVisibility(View.INVISIBLE);
            nextLoader = new CardAdController();
            nextLoader.show(activity, nextView, adConfig, new CardAdView());
        }
    }

    /**
     * Treats any container with at least one child as holding a loaded ad, checking current first
     * and then next.
     */
    public boolean hasCachedAd() {
        if (currentView != null && currentView.getChildCount() > 0) {
            return true;
        }
        if (nextView != null && nextView.getChildCount() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when a current container was attached to parent. Any exception is printed and
     * yields false.
     */
    public boolean showCachedAd(Context context, ViewGroup parent) {
        try {
            // switch to the preloaded ad once the shown one is older than 45s or was of ad type 6
            if ((((System.currentTimeMillis() - lastSwapTime) > 45000) || lastAdType == 6) && nextView != null && nextView.getChildCount() > 0) {
                // The old current loader is destroyed before the next pair takes its slot, which
                // leaves the next slot empty for preloadNext to refill.
                if (currentLoader != null) {
                    currentLoader.destroy();
                    currentLoader = null;
                }
                currentLoader = nextLoader;
                nextLoader = null;
                currentView = nextView;
                nextView = null;
                // Resetting the clock keeps a promoted ad for at least 45 seconds unless
                // lastAdType is 6. For example, after a swap at t=0, a call at 30 s keeps it and a
                // call at 50 s swaps if next is filled.
                lastSwapTime = System.currentTimeMillis();
            }
            if (currentView != null) {
                hasShown = true;
                // Clear the target, then detach currentView from any earlier parent, because
                // Android's addView throws if the child already has a parent. removeAllViews on
                // that old parent drops all its children, not just this container.
                parent.removeAllViews();

                ViewGroup parentGroup = (ViewGroup) currentView.getParent();
                if (parentGroup != null) {
                    parentGroup.removeAllViews();
                }
                parent.addView(currentView);
                // The container becomes visible only here; preload and preloadNext left it
                // invisible.
                currentView.setVisibility(View.VISIBLE);

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only the current loader is resumed or paused; the next loader is left as it is.
     */
    public void resume() {
        if (currentLoader != null) {
            currentLoader.resume();
        }
    }

    public void pause() {
        if (currentLoader != null) {
            currentLoader.pause();
        }
    }

    //ads config
    private AdConfig adConfig = new AdConfig() {

        @Override
        public String getPromoteId() {
            return AdConfigUtils.isFacebookApp(context) ? "PROMOTE_ID_FULL_CARD_ALT" : "PROMOTE_ID_FULL_CARD";
        }

        @Override
        public String getPromoteTagIds() {
            return "";
        }

        @Override
        public String getAdmobAdvancedId() {
            return AdConfigUtils.isFacebookApp(context) ? "ADMOB_UNIT_ID_FULL_CARD_ADVANCED_ALT" : "ADMOB_UNIT_ID_FULL_CARD_ADVANCED";
        }

        @Override
        public String getAdmobNativeId() {
            return AdConfigUtils.isFacebookApp(context) ? "ADMOB_UNIT_ID_FULL_CARD_NATIVE_ALT" : "ADMOB_UNIT_ID_FULL_CARD_NATIVE";
        }

        @Override
        public String getAdmobInterstitialId() {
            return AdConfigUtils.isFacebookApp(context) ? "" : "ADMOB_UNIT_ID_FULL_CARD_INTERSTITIAL";
        }

        @Override
        public String getFacebookPlacementId() {
            return "";
        }

        @Override
        public String getAdmobBannerId() {
            return AdConfigUtils.isFacebookApp(context) ? "" : "ADMOB_UNIT_ID_FULL_CARD_BANNER";
        }

        @Override
        public AdSize getAdSize() {
            // Width in dp is screen pixels divided by density, and height equals width with a
            // floor of 250. For example, 1080 px at density 3.0 gives 360x360, and a 240 dp screen
            // gives 240x250.
            int adWidth = (int) (context.getResources().getDisplayMetrics().widthPixels
                    / context.getResources().getDisplayMetrics().density);
            int adHeight = 250;
            if (adWidth < 250) {
                adHeight = 250;
            } else {
                adHeight = adWidth;
            }
            return new AdSize(adWidth, adHeight);
        }

        @Override
        public boolean isAdEnabled() {
            // Disabled whenever AdManager reports an ad error for this context.
            return !AdManager.isAdError(context);
        }

        @Override
        public boolean isPreloadEnabled() {
            return false;
        }

        @Override
        public boolean isAdmobExtraEnabled() {
            return !AdManager.isAdError(context)
                    && !AdConfigUtils.isFacebookApp(context);
        }

        @Override
        public boolean isMobvistaEnabled() {
            return User.getInstance(context).isEnableMobvista();
        }

        @Override
        public boolean isInlineAd() {
            return false;
        }

        @Override
        public boolean isVideoEnabled() {
            return false;
        }

        @Override
        public String getAdOrder(Context context) {
            // A debug-enabled user with a non-empty stored ad order overrides the channel default.
            if (User.getInstance(context).isDebugEnable && !TextUtils.isEmpty(User.getInstance(context).getAdOrder())) {
                return User.getInstance(context).getAdOrder();
            }
            return AdChannelUtils.getDefaultAdOrder(context);
        }

        @Override
        public boolean isCompactAd() {
            return false;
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

    /**
     * Inflates native_ad_full_layout hidden. onAdLoaded reveals it, records the ad type, wires the
     * no button and moves the call-to-action text.
     */
    class CardAdView extends AdViewHolder {

        View view = null;

        public CardAdView() {
            // Uses the outer context, so it must be built after preload or preloadNext has set
            // that field.
            view = LayoutInflater.from(context).inflate(R.layout.native_ad_full_layout, null);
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

        /**
         * getCallToActionView returns this same view, so the call-to-action text lands in
         * btn_action until onAdLoaded moves it.
         */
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
            // Logs the click with the ad type as text, then calls
            // ActivityUtils.markExternalLaunch.
            AdManager.logAdEvent(context, adType + "", "Native", "click", "全屏卡片页面");
            ActivityUtils.markExternalLaunch();
        }

        @Override
        public void onAdLoaded(byte adType) {
            // Feeds showCachedAd's swap rule: a value of 6 lets a filled next ad replace this one
            // before 45 seconds pass.
            lastAdType = adType;
            Logger.d("ads adType = " + adType, new Object[0]);
            view.setVisibility(View.VISIBLE);
            view.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing is left to whatever subscribes to CloseAdEvent on the default
                    // EventBus.
                    EventBus.getDefault().post(new CloseAdEvent());
                }
            });
            // the ad's call-to-action text moves to the "yes" view, the button itself reads "yes"
            NoAnimButton btn = (NoAnimButton) view.findViewById(R.id.btn_action);
            ((TextView) view.findViewById(R.id.yes)).setText(btn.getText());
            btn.setText(context.getString(R.string.yes));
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
