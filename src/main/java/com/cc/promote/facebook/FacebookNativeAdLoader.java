/*
 * Requests one Facebook native ad and, once it loads, fetches its images on a new thread before
 * reporting to the listener. An SDK error leads to loadFailed. A load leads to an icon download,
 * an optional cover download scaled to the screen width, and then update. Both paths check
 * callbackCalled and set it before calling the listener. The flag is never reset, so after the
 * first outcome this instance reports nothing more, even on a later load. release frees what a
 * successful load handed over.
 */
package com.cc.promote.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cc.promote.utils.AnalyticsTracker;
import com.cc.promote.utils.BitmapScaler;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads one Facebook native ad, then its icon and, when asked, its cover, and reports once.
 */
public class FacebookNativeAdLoader {

    private FacebookAdLoadListener listener;
    private boolean callbackCalled = false;

    /**
     * The listener may be called on a background thread once the images are in. mediaOption is
     * kept for the SDK's media caching, which this loader does not ask for.
     */
    public void load(final Context context, String placementId, FacebookAdLoadListener l,
                     final boolean loadCover, boolean mediaOption) {
        // Only the listener is replaced here; callbackCalled keeps its old value.
        this.listener = l;
        final NativeAd nativeAd = new NativeAd(context, placementId);
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                notifyFailed();
                AnalyticsTracker.getInstance().trackAdLoadFailed(context, "Facebook Native",
                        "onError " + (error == null ? "" : error.getErrorMessage()));
            }

            @Override
            public void onAdLoaded(Ad ad) {
                AnalyticsTracker.getInstance().trackAdLoadSuccess(context, "Facebook Native");
                // A separate thread, because Android does not allow network access on the main
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FacebookNativeAdData data = new FacebookNativeAdData();
                        data.nativeAd = nativeAd;
                        // A missing or failed icon leaves iconBitmap null; the load still counts
                        // as a success.
                        if (nativeAd.getAdIcon() != null) {
                            data.iconBitmap = download(nativeAd.getAdIcon().getUrl());
                        }
                        // The cover is fetched only when asked for and offered. A failed download
                        // leaves coverBitmap null.
                        if (loadCover && nativeAd.getAdCoverImage() != null) {
                            Bitmap cover = download(nativeAd.getAdCoverImage().getUrl());
                            if (cover != null) {
                                // A 1080 px screen and a 720 px cover give a scale of 1.5. Both
                                // axes use it, so the aspect ratio is kept.
                                float scale = (float) context.getResources().getDisplayMetrics().widthPixels / cover.getWidth();
                                data.coverBitmap = BitmapScaler.scale(cover, scale, scale);
                            }
                        }
                        // Reached even if both images failed, so data.nativeAd is set but either
                        // bitmap may be null.
                        notifySuccess(data);
                    }
                }).start();
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        nativeAd.loadAd();
    }

    /**
     * 10 s connect and 30 s read timeouts; only a 200 answer gives a bitmap.
     */
    private static Bitmap download(String link) {
        // Declared outside the try so that finally can close it. It stays null when the answer is
        // not 200.
        InputStream in = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() == 200) {
                in = connection.getInputStream();
                // decodeStream returns null for data it cannot decode, which the caller treats as
                // a missing image. The stream closes in finally after decoding.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void notifyFailed() {
        if (listener != null && !callbackCalled) {
            callbackCalled = true;
            listener.loadFailed();
        }
    }

    private void notifySuccess(FacebookNativeAdData data) {
        if (listener != null && !callbackCalled) {
            callbackCalled = true;
            listener.update(data);
        }
    }

    /**
     * A null argument is ignored. The listener is detached before destroy, so later SDK callbacks
     * no longer reach this loader. The fields are nulled after recycling, so a second release does
     * nothing.
     */
    public void release(FacebookNativeAdData data) {
        if (data != null) {
            if (data.nativeAd != null) {
                data.nativeAd.setAdListener(null);
                data.nativeAd.destroy();
                data.nativeAd = null;
            }
            if (data.iconBitmap != null && !data.iconBitmap.isRecycled()) {
                data.iconBitmap.recycle();
                data.iconBitmap = null;
            }
            if (data.coverBitmap != null && !data.coverBitmap.isRecycled()) {
                data.coverBitmap.recycle();
                data.coverBitmap = null;
            }
        }
    }

    public interface FacebookAdLoadListener {
        void update(FacebookNativeAdData data);

        void loadFailed();
    }
}
