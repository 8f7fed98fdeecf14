/*
 * Loads one native ad through the com.mobi.sdk classes, then downloads and scales its icon and, if
 * asked, its cover on new threads, and hands the filled NativeAdData to an AdCallback. Control
 * runs from loadAd to the SDK's onLoaded, then loadIcon, then loadCover when hasCover is set,
 * ending in notifyUpdate; any failure along the way ends in notifyFailed. The notified flag is
 * never reset, so each loader instance delivers at most one of update or loadFailed over its whole
 * life, while onShowed and onClicked bypass it. Key and config errors log a reminder to run
 * initSdk first, and the caller frees results with release.
 */
package com.cc.promote.loader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.cc.promote.utils.AnalyticsTracker;
import com.cc.promote.utils.BitmapScaler;
import com.mobi.sdk.AD;
import com.mobi.sdk.ADError;
import com.mobi.sdk.ADListener;
import com.mobi.sdk.ADNatived;
import com.mobi.sdk.ADSDK;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class NativeAdLoader {

    /**
     * Set by loadAd and read by notifyUpdate and notifyFailed; while null, results are dropped.
     */
    private AdCallback mCallback;

    /**
     * Latches on the first result, so whichever of update or loadFailed comes first is the only
     * one delivered.
     */
    private boolean notified = false;

    /**
     * Taken from the latest loadAd call and read on the icon thread to decide whether a cover
     * follows.
     */
    private boolean hasCover;

    /**
     * Initialises the shared SDK instance for this context.
     */
    public static void initSdk(Context context, final boolean testMode) {
        ADSDK.getInstance(context).init();
    }


    public void loadAd(final Context context, String pid, final AdCallback callback, boolean hasCover) {
        // Stored before the context check so that even this early failure reaches the callback.
        this.mCallback = callback;
        // Only an Activity context is accepted; anything else, null included, fails at once on the
        // caller's thread.
        if (context == null || !(context instanceof Activity)) {
            Log.e("Ads", "Altamob的context类型必须为Activity类型,sdk某种请求下点击广告时会显示loading的dialog，传递其他context类型会引起crash");
            notifyFailed();
            return;
        }
        this.hasCover = hasCover;

        final ADNatived nativeAd = new ADNatived(context, pid, 1);
        final long startTime = System.currentTimeMillis();
        // The time from request to onLoaded is measured only for the logs.
        nativeAd.loadAd(new ADListener() {
            @Override
            public void onLoaded(List<AD> ads, String appKey) {
                // Only the first ad is used; a null or empty list, or a null first entry, is a
                // failure.
                if (ads == null || ads.isEmpty() || ads.get(0) == null) {
                    notifyFailed();
                    return;
                }

                long endTime = System.currentTimeMillis();
                long elapse = endTime - startTime;
                Log.e("altamob", "load end:" + endTime);
                Log.e("altamob", "load elapse:" + elapse);

                AD a = ads.get(0);
                Log.e("altamob", "onAdLoaded:AD.size=" + ads.size() + ",app_info_id=" + a.getApp_info_id() + ",title=" + a.getTitle() + ",icon_url=" + a.getIcon_url() + ",cover_url=" + a.getCover_url() + ",desc=" + a.getDesc() + ",category=" + a.getCategory() + ",favors=" + a.getFavors() + ",package_name=" + a.getPackage_name() + ",rating=" + a.getRating());

                NativeAdData data = new NativeAdData();
                data.nativeAd = nativeAd;
                data.ad = ads.get(0);

                // Images load on a worker thread, so success is tracked here as soon as ad
                // metadata arrives, before any bitmap exists.
                loadIcon(context, data);

                //统计数据
                AnalyticsTracker.getInstance().trackAdLoadSuccess(context, "Altamob Native");
            }

            @Override
            public void onError(ADError error, String appkey) {
                // Key and config errors are logged as a sign the SDK was not initialised; every
                // error still fails the load.
                if (error != null && (error == ADError.APP_KEY_ERROR || error == ADError.CONFIG_ERROR)) {
                    Log.e("Ads", "使用Altamob必须先调用AltamobNativeAd.init方法初始化sdk");
                }
                // With a null error the tracked message is empty; a null message becomes the text
                // null through string concatenation.
                notifyFailed();
                //统计数据
                AnalyticsTracker.getInstance().trackAdLoadFailed(context, "Altamob Native", error == null ? "" : error.getMessage() + "");
            }

            @Override
            public void onClick(AD ad, String appkey) {
                // Clicks and impressions go to the callback argument directly, not through the
                // notified latch, so they may repeat.
                if (callback != null)
                    callback.onClicked();
            }

            @Override
            public void onShowed(AD ad, String appkey) {
                if (callback != null)
                    callback.onShowed();
            }
        });
    }

    /**
     * Runs its work on a new thread; each path ends in a notify call or hands off to loadCover.
     */
    private synchronized void loadIcon(final Context context, final NativeAdData data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //判空
                if (data == null || data.ad == null) {
                    notifyFailed();
                    return;
                }

                String iconUrl = data.ad.getIcon_url();
                if (TextUtils.isEmpty(iconUrl)) {
                    notifyFailed();
                    return;
                }
                InputStream inputStream = null;
                try {
                    URL url = new URL(iconUrl);
                    HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                    httpConn.setConnectTimeout(10000);
                    httpConn.setReadTimeout(30000);
                    httpConn.setRequestMethod("GET");
                    if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        inputStream = httpConn.getInputStream();
                        Bitmap tmpBitmap = BitmapFactory.decodeStream(inputStream);
                        if (tmpBitmap == null || tmpBitmap.getWidth() == 0 || tmpBitmap.getHeight() == 0) {
                            notifyFailed();
                        } else {
                            // Target width is 48 dp; at density 3.0 that is 144 px, so a 512-pixel
                            // icon gets scale 0.28125. Smaller icons are scaled up as well.
                            float iconWidth = 48 * context.getResources().getDisplayMetrics().density;
                            Log.e("altamob", "bitmap.width=" + tmpBitmap.getWidth() + ",iconWidth=" + iconWidth);
                            float scale = iconWidth / (float) tmpBitmap.getWidth();
                            data.icon = BitmapScaler.scale(tmpBitmap, scale, scale);


                            //第一个图片加载完毕，加载第二张图片
                            if (hasCover) {
                                // The cover fetch runs on yet another thread, and its outcome
                                // alone decides the result.
                                loadCover(context, data);
                            } else {
                                if (mCallback != null) {
                                    //通知加载完毕
                                    notifyUpdate(data);
                                } else {
                                    notifyFailed();
                                }
                            }

                            Log.e("Ads", "native icon bitmap load success");
                        }
                    } else {
                        // Non-200 responses, redirects included, fail the load.
                        httpConn.disconnect();
                        notifyFailed();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyFailed();
                } catch (Error e) {
                    e.printStackTrace();
                    notifyFailed();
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
        }).start();
    }

    /**
     * Same download steps as loadIcon, but scaled to the display width; a missing cover URL fails
     * the whole load even though the icon is ready.
     */
    private void loadCover(final Context context, final NativeAdData data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //判空
                if (data == null || data.ad == null) {
                    notifyFailed();
                    return;
                }

                String coverUrl = data.ad.getCover_url();
                if (TextUtils.isEmpty(coverUrl)) {
                    notifyFailed();
                    return;
                }
                InputStream inputStream = null;
                try {
                    URL url = new URL(coverUrl);
                    HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                    httpConn.setConnectTimeout(10000);
                    httpConn.setReadTimeout(30000);
                    httpConn.setRequestMethod("GET");
                    if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        inputStream = httpConn.getInputStream();
                        Bitmap tmpBitmap = BitmapFactory.decodeStream(inputStream);
                        if (tmpBitmap == null || tmpBitmap.getWidth() == 0 || tmpBitmap.getHeight() == 0) {
                            notifyFailed();
                        } else {
                            if (data != null) {
                                // Scales up or down to fill the width: a 1080-pixel display and a
                                // 720-pixel cover give 1.5.
                                float scale = (float) context.getResources().getDisplayMetrics().widthPixels / tmpBitmap.getWidth();
                                data.cover = BitmapScaler.scale(tmpBitmap, scale, scale);

                                // A null or recycled result from the scaler, or no callback,
                                // counts as failure.
                                if (data.cover == null || data.cover.isRecycled() || mCallback == null) {
                                    notifyFailed();
                                } else {
                                    notifyUpdate(data);
                                    Log.e("Ads", "native cover bitmap load success");
                                }
                            } else {
                                notifyFailed();
                            }
                        }
                    } else {
                        notifyFailed();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyFailed();
                } catch (Error e) {
                    e.printStackTrace();
                    notifyFailed();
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
        }).start();
    }

    /**
     * A no-op once notified is set or when there is no callback.
     */
    private void notifyFailed() {
        if (mCallback != null && !notified) {
            notified = true;
            mCallback.loadFailed();
        }
    }

    /**
     * Hands over the filled data on whichever worker thread finished last.
     */
    private void notifyUpdate(NativeAdData data) {
        if (mCallback != null && !notified) {
            notified = true;
            mCallback.update(data);
        }
    }

    /**
     * Destroys the SDK ad and recycles both bitmaps; null data and already-cleared fields are
     * skipped, so partly filled data is fine.
     */
    public void release(NativeAdData data) {
        if (data != null) {
            if (data.nativeAd != null) {
                data.nativeAd.destroy();
                data.nativeAd = null;
            }
            if (data.ad != null) {
                data.ad = null;
            }
            if (data.icon != null && !data.icon.isRecycled()) {
                data.icon.recycle();
                data.icon = null;
            }
            if (data.cover != null && !data.cover.isRecycled()) {
                data.cover.recycle();
                data.cover = null;
            }
        }
    }

    /**
     * update and loadFailed come at most once per loader, on a worker thread or, for early
     * failures, on the caller's or SDK's thread.
     */
    public interface AdCallback {
        void update(NativeAdData data);

        void loadFailed();

        void onShowed();

        void onClicked();
    }

}
