/*
 * Adapts a native-ad cache config to config.AdConfig. Its defaults translate each generic question
 * into the cache's own getters: AdMob advanced means its native ads and AdMob express means its
 * banners, each with a secondary id. Facebook maps to the FAN getters. Unlike ad.AdConfig, the
 * store card is fixed on, and the Mobvista id comes from the unit id.
 */
package com.cc.promote.nativead;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

/**
 * The config of a native-ad cache; it answers CardAdController's questions from its own names.
 */
public interface NativeAdConfig extends com.cc.promote.config.AdConfig {

    /**
     * Redeclares the parent's method, so implementors answer it directly; no default maps it.
     */
    boolean isMobvistaEnabled();

    boolean isAdmobBannerEnabled();

    boolean isFanBannerEnabled();

    int getBackgroundColor();

    boolean isCompactLayout();

    boolean isVideoAdEnabled();

    boolean isAdmobNativeEnabled();

    String getAdmobNativeId();

    String getSecondaryAdmobNativeId();

    String getAdmobBannerId();

    String getFanPlacementId();

    String getMobvistaUnitId();

    String getSecondaryFanPlacementId();

    String getSecondaryAdmobBannerId();

    AdRequest.Builder getAdRequestBuilder(Context context);

    boolean isFanEnabled();

    AdSize getAdSize();

    boolean isTestMode();

    String getAdOrder(Context context);

    /**
     * A compact layout disables images.
     */
    @Override
    default boolean isImageDisabled() {
        return isCompactLayout();
    }

    @Override
    default String getMobvistaId() {
        return getMobvistaUnitId();
    }

    @Override
    default boolean isAdmobAdvancedEnabled() {
        return isAdmobNativeEnabled();
    }

    @Override
    default String getAdmobAdvancedId() {
        return getAdmobNativeId();
    }

    @Override
    default String getAdmobAdvancedSecondId() {
        return getSecondaryAdmobNativeId();
    }

    @Override
    default boolean isAdmobExpressEnabled() {
        return isAdmobBannerEnabled();
    }

    @Override
    default String getAdmobExpressId() {
        return getAdmobBannerId();
    }

    @Override
    default String getAdmobExpressSecondId() {
        return getSecondaryAdmobBannerId();
    }

    @Override
    default boolean isFacebookEnabled() {
        return isFanEnabled();
    }

    @Override
    default String getFacebookId() {
        return getFanPlacementId();
    }

    /**
     * The video setting becomes the Facebook load option.
     */
    @Override
    default boolean getFacebookLoadOption() {
        return isVideoAdEnabled();
    }

    /**
     * Alt is always off, with an empty id.
     */
    @Override
    default boolean isAltEnabled() {
        return false;
    }

    @Override
    default String getAltId() {
        return "";
    }

    /**
     * On whatever the other switches say, so the store card stays available.
     */
    @Override
    default boolean isStoreCardEnabled() {
        return true;
    }

    @Override
    default int getAdChoicesPlacement() {
        return -1;
    }
}
