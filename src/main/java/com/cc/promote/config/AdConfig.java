package com.cc.promote.config;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

/**
 * What CardAdController needs to know to walk its ad order: which networks are on, their ids, the
 * card size and whether it shows images.
 */
public interface AdConfig {

    String getAdOrder(Context context);

    boolean isImageDisabled();

    boolean isMobvistaEnabled();

    String getMobvistaId();

    boolean isAdmobAdvancedEnabled();

    String getAdmobAdvancedId();

    String getAdmobAdvancedSecondId();

    boolean isAdmobExpressEnabled();

    String getAdmobExpressId();

    String getAdmobExpressSecondId();

    boolean isFacebookEnabled();

    String getFacebookId();

    boolean getFacebookLoadOption();

    boolean isAltEnabled();

    String getAltId();

    boolean isStoreCardEnabled();

    int getAdChoicesPlacement();

    AdSize getAdSize();

    AdRequest.Builder getAdRequestBuilder(Context context);
}
