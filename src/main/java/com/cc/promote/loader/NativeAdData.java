/*
 * Plain holder for one loaded ad, its SDK object and bitmaps.
 */
package com.cc.promote.loader;

import android.graphics.Bitmap;

import com.mobi.sdk.AD;
import com.mobi.sdk.ADNatived;

public class NativeAdData {
    public ADNatived nativeAd;
    public AD ad;
    public Bitmap icon;
    public Bitmap cover;
}
