/*
 * Bundles one loaded native ad: its handler, its campaign, and the downloaded icon and cover
 * bitmaps.
 */
package com.cc.promote.nativead;

import android.graphics.Bitmap;

import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.MvNativeHandler;

public class NativeAdHolder {
    public MvNativeHandler nativeHandler;
    public Campaign campaign;
    public Bitmap iconBitmap;
    public Bitmap coverBitmap;
}
