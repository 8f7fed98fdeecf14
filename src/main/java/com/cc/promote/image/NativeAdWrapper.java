/*
 * Holds one native ad, either an app-install ad or a content ad, and gives the two a common face
 * for headline, body, call-to-action and the icon and first image URIs. loadIcon and loadImages
 * fetch those URIs over HTTP on a new thread, shrink each bitmap to a width bound, store it, and
 * report through LoadListener. The two ad fields also act as a liveness flag: release clears them,
 * and the download threads check them before and after each fetch, so a thread that sees them
 * cleared drops its bitmap and makes no success callback. The expected order is construct, load,
 * read getIcon or getImage after loadSuccess, then release.
 */
package com.cc.promote.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.cc.promote.utils.BitmapScaler;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NativeAdWrapper {

    /**
     * Wall-clock milliseconds when the wrapper was built, set once in init.
     */
    public long loadTime;

    /**
     * Width bounds in pixels for downloads: the main image is capped at the display width, the
     * icon at iconSize.
     */
    private int screenWidth, iconSize;
    private NativeAppInstallAd installAd;
    private NativeContentAd contentAd;
    private Bitmap icon;
    private Bitmap image;

    public NativeAdWrapper(Context context, NativeAppInstallAd installAd) {
        this.installAd = installAd;
        init(context);
    }

    public NativeAdWrapper(Context context, NativeContentAd contentAd) {
        this.contentAd = contentAd;
        init(context);
    }

    private void init(Context context) {
        loadTime = System.currentTimeMillis();
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // 100 dp in pixels; at density 3.0 this is 300.
        iconSize = (int) dpToPx(context, 100.f);
    }

    public NativeAppInstallAd getAppInstallAd() {
        return installAd;
    }

    public NativeContentAd getContentAd() {
        return contentAd;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public Bitmap getImage() {
        return image;
    }

    /**
     * The install ad wins when set; null once release has cleared both ads. getBody and
     * getCallToAction follow the same order.
     */
    public CharSequence getHeadline() {
        if (installAd != null)
            return installAd.getHeadline();
        if (contentAd != null)
            return contentAd.getHeadline();
        return null;
    }

    public CharSequence getBody() {
        if (installAd != null)
            return installAd.getBody();
        if (contentAd != null)
            return contentAd.getBody();
        return null;
    }

    public CharSequence getCallToAction() {
        if (installAd != null)
            return installAd.getCallToAction();
        if (contentAd != null)
            return contentAd.getCallToAction();
        return null;
    }

    /**
     * Content ads supply their logo as the icon; null when the ad has none or the wrapper is
     * released.
     */
    public Uri getIconUri() {
        if (installAd != null && installAd.getIcon() != null)
            return installAd.getIcon().getUri();
        if (contentAd != null && contentAd.getLogo() != null)
            return contentAd.getLogo().getUri();
        return null;
    }

    public Uri getImageUri() {
        // Only the first image counts. When installAd is set but has no images the result is null
        // without looking at contentAd; the constructors set just one of the two.
        if (installAd != null) {
            if (installAd.getImages() != null && !installAd.getImages().isEmpty())
                return installAd.getImages().get(0).getUri();
        } else if (contentAd != null && contentAd.getImages() != null && !contentAd.getImages().isEmpty())
            return contentAd.getImages().get(0).getUri();
        return null;
    }

    public void release() {
        // The download threads test for both ads being null, so a thread that checks after this
        // point drops its bitmap instead of storing it.
        installAd = null;
        contentAd = null;
        // Already-recycled bitmaps are skipped; recycled ones are dropped so getIcon and getImage
        // then return null.
        if (icon != null && !icon.isRecycled()) {
            icon.recycle();
            icon = null;
        }
        if (image != null && !image.isRecycled()) {
            image.recycle();
            image = null;
        }
    }

    public void loadIcon(final LoadListener listener) {
        final Uri iconUri = getIconUri();

        // Nothing to fetch counts as success, and the listener is called at once on the caller's
        // thread; otherwise it is called on the download thread.
        if (iconUri == null) {
            if (listener != null)
                listener.loadSuccess(NativeAdWrapper.this);
        } else {
            new Thread() {
                @Override
                public void run() {
                    // Released before the thread ran: give up with no callback.
                    if (installAd == null && contentAd == null)
                        return;

                    Bitmap iconBitmap = downloadBitmap(iconUri, iconSize);
                    // A null bitmap stands for every download, decode or memory failure inside
                    // downloadBitmap.
                    if (iconBitmap == null || iconBitmap.isRecycled()) {
                        if (listener != null)
                            listener.loadFailed(NativeAdWrapper.this);
                        return;
                    }

                    // Released during the download: drop the bitmap and stay silent.
                    if (installAd == null && contentAd == null)
                        return;

                    icon = iconBitmap;
                    if (listener != null)
                        listener.loadSuccess(NativeAdWrapper.this);
                }
            }.start();
        }
    }

    /**
     * With includeImage false only the icon is fetched.
     */
    public void loadImages(final boolean includeImage, final LoadListener listener) {
        final Uri iconUri = getIconUri();
        final Uri imageUri = includeImage ? getImageUri() : null;

        if (iconUri == null && imageUri == null) {
            if (listener != null)
                listener.loadSuccess(NativeAdWrapper.this);
        } else {
            new Thread() {
                @Override
                public void run() {
                    if (installAd == null && contentAd == null)
                        return;

                    // Icon before image; a failed icon ends the run with one loadFailed and the
                    // image is never requested. If the image later fails, the icon already stored
                    // is kept.
                    if (iconUri != null) {
                        Bitmap iconBitmap = downloadBitmap(iconUri, iconSize);
                        if (iconBitmap == null || iconBitmap.isRecycled()) {
                            if (listener != null)
                                listener.loadFailed(NativeAdWrapper.this);
                            return;
                        }

                        if (installAd == null && contentAd == null)
                            return;

                        icon = iconBitmap;
                    }

                    if (imageUri != null) {
                        // The main image is bounded by the display width, not by iconSize.
                        Bitmap imageBitmap = downloadBitmap(imageUri, screenWidth);
                        if (imageBitmap == null || imageBitmap.isRecycled()) {
                            if (listener != null)
                                listener.loadFailed(NativeAdWrapper.this);
                            return;
                        }

                        if (installAd == null && contentAd == null)
                            return;

                        image = imageBitmap;
                    }

                    // Reached only when every requested download succeeded.
                    if (listener != null)
                        listener.loadSuccess(NativeAdWrapper.this);
                }
            }.start();
        }
    }

    private static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncation rounds to nearest: 100 dp at density 2.625 gives 262.5 +
        // 0.5, stored as 263.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Returns null on any failure rather than throwing, so callers need only a null check.
     */
    private static Bitmap downloadBitmap(Uri uri, int width) {
        InputStream inputStream = null;
        try {
            URL url = new URL(uri.toString());
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setConnectTimeout(10000);
            httpConn.setReadTimeout(30000);
            httpConn.setRequestMethod("GET");
            // Any status but 200, redirects included, yields null.
            if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            inputStream = httpConn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0)
                return null;

            // Only shrinks: a bound of 1080 and a 1200-pixel bitmap give 0.9, while an 800-pixel
            // bitmap gives 1.35 and is returned unscaled.
            float ratio = (float) width / (float) bitmap.getWidth();
            if (ratio < 1.0f)
                bitmap = BitmapScaler.scale(bitmap, ratio, ratio);

            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One of the two methods is called per load, unless the wrapper is released mid-load, in which
     * case neither may be.
     */
    public interface LoadListener {
        void loadSuccess(NativeAdWrapper wrapper);

        void loadFailed(NativeAdWrapper wrapper);
    }
}
