/*
 * Keeps one process-wide pair of native ad controllers for the history screen, so an ad can load
 * before the screen needs it and then be dropped into whatever container the screen supplies.
 * preloadAd must run first: it stores the Activity as the context that the config and listener
 * read, and starts the primary controller loading into a hidden container. preloadPendingAd loads
 * a second controller, at most once per 30 seconds. showCachedAd promotes that pending pair to
 * primary once 45 seconds have passed since the last promotion, then moves the primary container
 * into the caller's view. onResume and onPause forward only to the primary controller.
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.config.AdConfigUtils;
import com.dralavia.videodownloaderforinstagram.download.ActivityUtils;
import com.dralavia.videodownloaderforinstagram.download.AdManager;
import com.dralavia.videodownloaderforinstagram.event.AdEventMessage;
import com.dralavia.videodownloaderforinstagram.vo.User;

import org.greenrobot.eventbus.EventBus;

/**
 * 历史页面原生广告管理器
 * 支持预加载和交替加载策略
 */
public class HistoryNativeAdCache {

    private static HistoryNativeAdCache instance;
    /**
     * Primary controller whose container showCachedAd attaches; on a swap it is destroyed and
     * replaced by the pending controller.
     */
    private CardAdController adManager;
    /**
     * Set together with pendingContainer in the same preloadPendingAd call; both are cleared when
     * showCachedAd promotes them.
     */
    private CardAdController pendingAdManager; // 第二个广告管理器用于预加载
    private ViewGroup adContainer;
    private ViewGroup pendingContainer; // 预加载的广告容器
    private Activity activity;
    /**
     * Read by adConfig and by every listener constructor, so it must be set before a listener is
     * created; preloadAd and preloadPendingAd assign it from the Activity they receive.
     */
    private Context context;
    /**
     * Time of the last accepted preloadPendingAd call in epoch milliseconds; starting at 0 means
     * the first call is never throttled.
     */
    private long lastLoadTime = 0;
    /**
     * Starting at 0 makes the first showCachedAd that finds a loaded pending container swap at
     * once, since any current time minus 0 exceeds 45000.
     */
    private long lastSwapTime = 0; // 上次交换时间
    private boolean isLoading = false;
    // 缓存的广告是否已经显示到页面上
    private boolean adShown = false;

    /**
     * 广告配置
     */
    private NativeAdConfig adConfig = new NativeAdConfig() {

        @Override
        public boolean isMobvistaEnabled() {
            return User.getInstance(context).isEnableMobvista();
        }

        @Override
        public boolean isAdmobBannerEnabled() {
            return false;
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
            return true;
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
            // Picks one of two unit IDs depending on AdConfigUtils.isFacebookApp for the stored
            // context; the secondary AdMob and Mobvista IDs below use the same test.
            return AdConfigUtils.isFacebookApp(context) ? "ADMOB_UNIT_ID_HISTORY_1" : "ADMOB_UNIT_ID_HISTORY_2";
        }

        @Override
        public String getSecondaryAdmobNativeId() {
            return AdConfigUtils.isFacebookApp(context) ? "ADMOB_UNIT_ID_HISTORY_3" : "ADMOB_UNIT_ID_HISTORY_4";
        }

        @Override
        public String getAdmobBannerId() {
            return "";
        }

        @Override
        public String getFanPlacementId() {
            return "";
        }

        @Override
        public String getMobvistaUnitId() {
            return AdConfigUtils.isFacebookApp(context) ? "AD_UNIT_ID_HISTORY_1" : "AD_UNIT_ID_HISTORY_2";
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
            // Enabled only while AdManager.isAdError returns false for the stored context.
            return !AdManager.isAdError(context);
        }

        @Override
        public AdSize getAdSize() {
            // 根据屏幕宽度计算广告尺寸
            int adWidth = (int) (context.getResources().getDisplayMetrics().widthPixels
                    / context.getResources().getDisplayMetrics().density - 36);
            int adHeight = 120;
            // Width is the screen width in dp minus 36, truncated: a 1080-pixel screen at density
            // 3.0 gives 360 − 36 = 324, so the requested size is 324 × 120.
            return new AdSize(adWidth, adHeight);
        }

        @Override
        public boolean isTestMode() {
            return false;
        }

        @Override
        public String getAdOrder(Context context) {
            // A debug ad order is used only when debugging is on and the stored order is
            // non-empty. Otherwise the order comes from AdChannelUtils.
            return User.getInstance(context).isDebugEnable && !TextUtils.isEmpty(User.getInstance(context).getAdOrder()) ? User.getInstance(context).getAdOrder() : AdChannelUtils.getDefaultAdOrder(context);
        }
    };

    /**
     * 广告监听器
     */
    class HistoryAdListener extends NativeAdListener {
        /**
         * Each listener inflates its own view, so each controller gets a separate ad view; it
         * starts GONE and only onAdLoaded shows it.
         */
        View adView = null;

        public SlideShineButton getActionButton() {
            return (SlideShineButton) adView.findViewById(R.id.btn_action);
        }

        public HistoryAdListener() {
            // Inflated without a parent from the cache's context field, which must already hold
            // the Activity when a listener is constructed.
            adView = LayoutInflater.from(context).inflate(R.layout.item_history_ad, null);
            adView.setVisibility(View.GONE);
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

        @Override
        public void adjustLayout(int heightDp, int topMarginDp) {
        }

        @Override
        public void onAdClick(byte adType) {
            // adType + "" turns the byte into its decimal text, for example 2 becomes "2", before
            // it is logged under the history placement label.
            AdManager.logAdEvent(context, adType + "", "Native", "click", "历史页面_1");
            ActivityUtils.markExternalLaunch();
        }

        @Override
        public void onAdLoaded(byte adType) {
            // The view becomes visible only here, so a request that never loads leaves it GONE;
            // the event posts 0 on the default EventBus, where the preview cache posts 1.
            adView.setVisibility(View.VISIBLE);
            // 发送广告加载成功事件
            EventBus.getDefault().post(new AdEventMessage(0));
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

    /**
     * Synchronized so concurrent first calls cannot create two instances; this class never clears
     * the field, so the instance lives for the process.
     */
    public static synchronized HistoryNativeAdCache getInstance() {
        if (instance == null) {
            instance = new HistoryNativeAdCache();
        }
        return instance;
    }

    /**
     * 预加载广告
     *
     * @param act Activity context
     */
    public synchronized void preloadAd(Activity act) {
        // 如果已经有广告实例，不重复创建
        if (adManager != null) {
            // Runs once: after the primary controller exists, later calls do nothing even with a
            // different Activity, so the context stays the first Activity until preloadPendingAd
            // replaces it.
            return;
        }
        if (act == null) {
            return;
        }
        this.activity = act;
        // Set before the listener below is constructed, because its constructor inflates from this
        // field.
        this.context = act;
        this.adManager = new CardAdController();
        this.adContainer = (ViewGroup) LayoutInflater.from(act).inflate(R.layout.native_ad_cache, null);
        // Kept INVISIBLE while detached; showCachedAd makes it VISIBLE after attaching it.
        this.adContainer.setVisibility(View.INVISIBLE);
        adManager.show(act, adContainer, adConfig, new HistoryAdListener());
    }

    /**
     * 预加载第二个广告
     * 采用交替加载策略
     *
     * @param act Activity context
     */
    public synchronized void preloadPendingAd(Activity act) {
        if (act == null) {
            return;
        }
        // 如果已经有预加载的广告，不重复预加载
        if (pendingContainer != null && pendingContainer.getChildCount() > 0) {
            // A pending container that already has children is kept until showCachedAd promotes
            // it.
            return;
        }
        // 距上次预加载不足30秒，跳过
        if (System.currentTimeMillis() - lastLoadTime < 30000) {
            // With lastLoadTime at 10000 ms, a call at 35000 ms is skipped (25000 < 30000) and a
            // call at 40000 ms proceeds.
            return;
        }
        // The timestamp is taken before loading starts, so a load that fails still blocks another
        // attempt for 30 seconds.
        lastLoadTime = System.currentTimeMillis();
        this.activity = act;
        this.context = act;
        this.isLoading = true;
        pendingContainer = (ViewGroup) LayoutInflater.from(act).inflate(R.layout.native_ad_cache, null);
        pendingContainer.setVisibility(View.INVISIBLE);
        // The previous pending controller, if any, is destroyed before the new one replaces it;
        // its container was already replaced just above.
        if (pendingAdManager != null) {
            pendingAdManager.destroy();
        }
        pendingAdManager = new CardAdController();
        pendingAdManager.show(act, pendingContainer, adConfig, new HistoryAdListener());
    }

    /**
     * 检查是否有缓存的广告
     *
     * @return 是否有缓存的广告
     */
    public boolean hasCachedAd() {
        // Counts child views in either container only; it does not check whether a controller
        // reported a load.
        return (adContainer != null && adContainer.getChildCount() > 0) 
                || (pendingContainer != null && pendingContainer.getChildCount() > 0);
    }

    /**
     * 显示缓存的广告
     * 采用交替加载策略，如果距上次切换超过45秒，则切换到预加载的广告
     *
     * @param container 目标容器
     * @return 是否成功显示
     */
    public boolean showCachedAd(ViewGroup container) {
        // Any exception thrown while swapping or reparenting is printed and the method falls
        // through to return false.
        try {
            // 交替加载策略
            if (System.currentTimeMillis() - lastSwapTime > 45000 
                    && pendingContainer != null 
                    && pendingContainer.getChildCount() > 0) {
                // The current primary controller is destroyed, then the pending controller and
                // container become primary and the pending slots are cleared, which lets
                // preloadPendingAd start another load.
                if (adManager != null) {
                    adManager.destroy();
                    adManager = null;
                }
                adManager = pendingAdManager;
                pendingAdManager = null;
                adContainer = pendingContainer;
                pendingContainer = null;
                lastSwapTime = System.currentTimeMillis();
            }

            // 显示广告
            if (adContainer != null) {
                adShown = true;
                // 确保容器是空的
                container.removeAllViews();
                // 从之前的父容器移除
                ViewGroup parent = (ViewGroup) adContainer.getParent();
                // A View can have only one parent and addView throws if it still has one, so the
                // old parent is emptied first; this removes every child of that parent, not only
                // the ad.
                if (parent != null) {
                    parent.removeAllViews();
                }
                // 添加到新容器
                container.addView(adContainer);
                // Returns true as soon as a container is attached, whether or not its ad has
                // loaded yet.
                adContainer.setVisibility(View.VISIBLE);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 当 Activity 恢复时调用
     */
    public void onResume() {
        // Only the primary controller is resumed or paused; a pending controller receives neither
        // call.
        if (adManager != null) {
            adManager.resume();
        }
    }

    /**
     * 当 Activity 暂停时调用
     */
    public void onPause() {
        if (adManager != null) {
            adManager.pause();
        }
    }
}
