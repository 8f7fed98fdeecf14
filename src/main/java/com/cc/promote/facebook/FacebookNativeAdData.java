package com.cc.promote.facebook;

import android.graphics.Bitmap;

import com.facebook.ads.NativeAd;

/**
 * Result of one Facebook native ad load. coverBitmap stays null unless a cover was requested.
 */
public class FacebookNativeAdData {
    public NativeAd nativeAd;
    public Bitmap iconBitmap;
    public Bitmap coverBitmap;
}
