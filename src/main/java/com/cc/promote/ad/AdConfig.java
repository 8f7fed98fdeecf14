/*
 * Adapts the app's card config to config.AdConfig. Its default methods map each generic question
 * onto the app's own getters, so an implementor supplies only the abstract methods. AdMob
 * advanced, Facebook and the store card all follow isAdEnabled, so they switch on and off
 * together. Express follows isAdmobExtraEnabled, and the video switch becomes the Facebook load
 * option.
 */
package com.cc.promote.ad;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

/**
 * The app's view of a card-ad config; it answers CardAdController's questions from its own names.
 */
public interface AdConfig extends com.cc.promote.config.AdConfig {

    String getPromoteId();

    String getPromoteTagIds();

    String getAdmobAdvancedId();

    String getAdmobNativeId();

    String getAdmobInterstitialId();

    String getFacebookPlacementId();

    String getAdmobBannerId();

    AdSize getAdSize();

    boolean isAdEnabled();

    boolean isPreloadEnabled();

    boolean isAdmobExtraEnabled();

    boolean isMobvistaEnabled();

    boolean isInlineAd();

    boolean isVideoEnabled();

    String getAdOrder(Context context);

    boolean isCompactAd();

    int getRefreshInterval();

    boolean isTestMode();

    AdRequest.Builder createAdRequestBuilder(Context context);

    /**
     * A compact card disables images.
     */
    @Override
    default boolean isImageDisabled() {
        return isCompactAd();
    }

    /**
     * The Mobvista id passed on is empty even when isMobvistaEnabled returns true.
     */
    @Override
    default String getMobvistaId() {
        return "";
    }

    @Override
    default boolean isAdmobAdvancedEnabled() {
        return isAdEnabled();
    }

    @Override
    default String getAdmobAdvancedSecondId() {
        return "";
    }

    @Override
    default boolean isAdmobExpressEnabled() {
        return isAdmobExtraEnabled();
    }

    /**
     * Express reuses the AdMob native id, and its second id is empty.
     */
    @Override
    default String getAdmobExpressId() {
        return getAdmobNativeId();
    }

    @Override
    default String getAdmobExpressSecondId() {
        return "";
    }

    @Override
    default boolean isFacebookEnabled() {
        return isAdEnabled();
    }

    @Override
    default String getFacebookId() {
        return getFacebookPlacementId();
    }

    @Override
    default boolean getFacebookLoadOption() {
        return isVideoEnabled();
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

    @Override
    default boolean isStoreCardEnabled() {
        return isAdEnabled();
    }

    @Override
    default int getAdChoicesPlacement() {
        return -1;
    }

    /**
     * Delegates to createAdRequestBuilder, so each call gets whatever builder the implementor
     * makes there.
     */
    @Override
    default AdRequest.Builder getAdRequestBuilder(Context context) {
        return createAdRequestBuilder(context);
    }
}
