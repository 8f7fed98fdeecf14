package com.cc.promote.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapScaler {

    /**
     * Scales by the two factors. The source is recycled when a new bitmap was made; null is
     * returned when there is no memory for it.
     */
    public static Bitmap scale(Bitmap source, float scaleX, float scaleY) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        try {
            Matrix matrix = new Matrix();
            matrix.postScale(scaleX, scaleY);
            Bitmap scaled = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            if (scaled != source) {
                source.recycle();
            }
            return scaled;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }
}
