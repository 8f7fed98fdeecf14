/*
 * Holds one process-wide native ad controller for the multi-image preview screen, loaded ahead of
 * time into a detached container and later moved into the screen's own container. preloadAd must
 * come first: it stores the Activity that both the config and the listener read as context, then
 * starts loading. showCachedAd attaches the primary container, first promoting the pending pair
 * when pendingContainer holds child views and 45 seconds have passed since the last swap. detachAd
 * unhooks the container while keeping it cached, and release destroys both controllers and clears
 * the singleton so the next getInstance builds a new one.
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
import com.dralavia.videodownloaderforinstagram.download.ActivityUtils;
import com.dralavia.videodownloaderforinstagram.download.AdManager;
import com.dralavia.videodownloaderforinstagram.event.AdEventMessage;
import com.dralavia.videodownloaderforinstagram.vo.User;

import org.greenrobot.eventbus.EventBus;

/**
 * 多图预览页面原生广告管理器
 * 支持预加载和交替加载策略
 */
public class PreviewNativeAdCache {

    private static PreviewNativeAdCache instance;
    private CardAdController adManager;
    private CardAdController pendingAdManager; // 第二个广告管理器用于预加载
    private ViewGroup adContainer;
    private ViewGroup pendingContainer; // 预加载的广告容器
    private Activity activity;
    /**
     * Read by adConfig and by each listener constructor; preloadAd sets it before creating the
     * listener, and release sets it back to null.
     */
    private Context context;
    private boolean adShown = false;
    /**
     * Begins at 0, so the first showCachedAd that finds a pending container with children swaps
     * immediately.
     */
    private long lastSwapTime = 0; // 上次交换时间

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
            // Banners follow the same AdManager.isAdError test as FAN here, whereas the history
            // cache turns banners off.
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
            return "ADMOB_UNIT_ID_PREVIEW_1";
        }

        @Override
        public String getSecondaryAdmobNativeId() {
            return "ADMOB_UNIT_ID_PREVIEW_2";
        }

        @Override
        public String getAdmobBannerId() {
            return "ADMOB_UNIT_ID_PREVIEW_3";
        }

        @Override
        public String getFanPlacementId() {
            return "";
        }

        @Override
        public String getMobvistaUnitId() {
            return "AD_UNIT_ID_PREVIEW";
        }

        @Override
        public String getSecondaryFanPlacementId() {
            return "";
        }

        @Override
        public String getSecondaryAdmobBannerId() {
            return "ADMOB_UNIT_ID_PREVIEW_4";
        }

        @Override
        public AdRequest.Builder getAdRequestBuilder(Context context) {
            return new AdRequest.Builder();
        }

        @Override
        public boolean isFanEnabled() {
            return !AdManager.isAdError(context);
        }

        @Override
        public AdSize getAdSize() {
            // 宽度为屏幕宽度减去32dp，高度不小于250dp
            int adWidth = (int) (context.getResources().getDisplayMetrics().widthPixels
                    / context.getResources().getDisplayMetrics().density - 32);
            int adHeight = adWidth >= 250 ? adWidth : 250;

            // 360 dp wide at density 3.0 gives 328 × 328, while a 240 dp screen gives 208 wide and
            // the minimum 250 tall.
            return new AdSize(adWidth, adHeight);
        }

        @Override
        public boolean isTestMode() {
            return false;
        }

        @Override
        public String getAdOrder(Context context) {
            // Uses the stored order only when debugging is on and that order is non-empty,
            // otherwise AdChannelUtils.getDefaultAdOrder; User.getInstance is called for each
            // read.
            return User.getInstance(context).isDebugEnable && !TextUtils.isEmpty(User.getInstance(context).getAdOrder()) ? User.getInstance(context).getAdOrder() : AdChannelUtils.getDefaultAdOrder(context);
        }
    };

    /**
     * 广告监听器
     */
    class PreviewAdListener extends NativeAdListener {
        View adView = null;

        public SlideShineButton getActionButton() {
            return (SlideShineButton) adView.findViewById(R.id.btn_action);
        }

        public PreviewAdListener() {
            // Inflates native_ad_layout without a parent from the context field, which must hold
            // the Activity before construction; the view stays GONE until onAdLoaded.
            adView = LayoutInflater.from(context).inflate(R.layout.native_ad_layout, null);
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
            // The byte adType is logged as its decimal text under the multi-image preview label.
            AdManager.logAdEvent(context, adType + "", "Native", "click", "多图预览页面");
            ActivityUtils.markExternalLaunch();
        }

        @Override
        public void onAdLoaded(byte adType) {
            // Shows the ad view only once loading is reported, then posts an AdEventMessage
            // carrying 1 on the default EventBus.
            adView.setVisibility(View.VISIBLE);
            // 发送广告加载成功事件
            EventBus.getDefault().post(new AdEventMessage(1));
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
     * Synchronized lazy creation; after release clears the field, the next call returns a new
     * object with a fresh config.
     */
    public static synchronized PreviewNativeAdCache getInstance() {
        if (instance == null) {
            instance = new PreviewNativeAdCache();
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
            // Once a primary controller exists, later calls return even with another Activity;
            // release clears it so preloading can run again.
            return;
        }
        if (act == null) {
            return;
        }
        this.activity = act;
        // Must be assigned before the listener below is built, since its constructor inflates from
        // this field.
        this.context = act;
        this.adManager = new CardAdController();
        this.adContainer = (ViewGroup) LayoutInflater.from(act).inflate(R.layout.native_ad_cache, null);
        // Hidden until showCachedAd attaches it and sets it VISIBLE.
        this.adContainer.setVisibility(View.INVISIBLE);
        adManager.show(act, adContainer, adConfig, new PreviewAdListener());
    }

    /**
     * 显示缓存的广告
     * 采用交替加载策略
     *
     * @param context   Context
     * @param container 目标容器
     * @return 是否成功显示
     */
    public boolean showCachedAd(Context context, ViewGroup container) {
        // Exceptions from swapping or reparenting are printed and end in a false return.
        try {
            // 交替加载策略：如果距上次切换超过45秒，则切换到预加载的广告
            if (System.currentTimeMillis() - lastSwapTime > 45000
                    && pendingContainer != null
                    && pendingContainer.getChildCount() > 0) {
                // On a swap the primary controller is destroyed before the pending pair takes its
                // place and the pending fields are cleared.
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

            if (adContainer != null) {
                adShown = true;
                // 确保容器是空的
                container.removeAllViews();
                // 从之前的父容器移除
                ViewGroup parent = (ViewGroup) adContainer.getParent();
                // The previous parent is emptied entirely, because addView throws if the container
                // still has a parent.
                if (parent != null) {
                    parent.removeAllViews();
                }
                // 添加到新容器
                container.addView(adContainer);
                adContainer.setVisibility(View.VISIBLE);
                // True means a container was attached, not that its ad has loaded.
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
        // Only the primary controller receives resume and pause.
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

    /**
     * 将广告容器从父容器分离
     */
    public void detachAd() {
        if (adContainer != null) {
            ViewGroup parent = (ViewGroup) adContainer.getParent();
            if (parent != null) {
                // Empties the whole parent but keeps adContainer and its controller, so a later
                // showCachedAd can attach the same ad again.
                parent.removeAllViews();
            }
        }
    }

    /**
     * 释放广告资源
     */
    public void release() {
        // Both controllers are destroyed before their references are dropped.
        if (adManager != null) {
            adManager.destroy();
            adManager = null;
        }
        if (pendingAdManager != null) {
            pendingAdManager.destroy();
            pendingAdManager = null;
        }
        adContainer = null;
        pendingContainer = null;
        // Clearing the static instance makes the next getInstance build a new cache with its own
        // config and context.
        instance = null;
        context = null;
        adConfig = null;
    }
}
