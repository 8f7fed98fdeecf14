/*
 * Loads one native ad through the MobVista SDK and downloads its images before reporting. load
 * registers a listener and requests a single ad. On success, the first campaign goes into a
 * NativeAdHolder and its icon is fetched on a new thread. If loadCover was requested, the cover
 * follows on another thread and is scaled to the screen width. Failure paths go to notifyFailed
 * and success goes to notifySuccess; both share the callbackCalled flag, so each loader reports at
 * most once. release later frees a holder's handler and bitmaps.
 */
package com.cc.promote.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.cc.promote.utils.AnalyticsTracker;
import com.cc.promote.utils.BitmapScaler;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.Frame;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.mobvista.msdk.out.MvNativeHandler;
import com.mobvista.msdk.out.NativeListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeAdLoader {
    private NativeAdCallback callback;
    private boolean loadCover;
    /**
     * Set by the first notifyFailed or notifySuccess and never cleared, so a second load on the
     * same instance reports nothing.
     */
    private boolean callbackCalled = false;
    private MvNativeHandler nativeHandler;
    /**
     * Asks the SDK to prefetch one ad for the given unit with image preloading off; it touches no
     * loader instance or callback.
     */
    public static void preload(String unitId) {
        MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
        Map<String, Object> properties = new HashMap<>();
        properties.put("layout_type", 0);
        properties.put("unit_id", unitId);
        properties.put("isPreloadImg", false);
        properties.put("ad_num", 1);
        sdk.preload(properties);
    }
    public NativeAdLoader() {
    }

    /**
     * Stores the callback and the cover choice on this instance before starting, because the
     * listener and the download threads read them later. Only the application context is handed to
     * the handler; the passed context is still used for tracking and screen metrics.
     */
    public void load(final Context context, NativeAdCallback c,final String placementId, boolean loadCover) {
        this.callback = c;
        this.loadCover = loadCover;
        final Map<String, Object> properties = MvNativeHandler.getNativeProperties (placementId);
        // Requests a single ad; onAdLoaded only ever reads the first campaign.
        properties.put("ad_num", 1);
        this.nativeHandler = new MvNativeHandler(properties,context.getApplicationContext());
        this.nativeHandler.setAdListener(new NativeListener.NativeAdListener() {
            @Override
            public void onAdFramesLoaded(final List<Frame> frames) {
            }

            @Override
            public void onAdLoadError(final String message) {
                // The SDK message goes only to analytics; the callback gets no reason.
                notifyFailed();
                AnalyticsTracker.getInstance().trackAdLoadFailed(context, "Mobvista Native", "onAdLoadError " + message);
            }

            // The holder keeps the handler so that release can free it later. Success is tracked
            // right after the icon thread starts, before any image has downloaded.
            @Override
            public void onAdLoaded(final List<Campaign> campaignList, final int template) {
                if (campaignList != null && campaignList.size() > 0) {
                    Campaign campaign = campaignList.get(0);
                    NativeAdHolder holder = new NativeAdHolder();
                    holder.campaign = campaign;
                    holder.nativeHandler = nativeHandler;
                    loadIcon(context, holder);
                } else {
                    notifyFailed();
                }

                AnalyticsTracker.getInstance().trackAdLoadSuccess(context, "Mobvista Native");
            }

            @Override
            public void onAdClick(final Campaign campaign) {
            }
        });
        this.nativeHandler.load();
    }



    /**
     * The lock only covers starting the thread; the download and all callbacks run on the new
     * thread, outside that lock.
     */
    private synchronized void loadIcon(final Context context, final NativeAdHolder holder) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Campaign campaign = holder.campaign;
                if (campaign == null) {
                    notifyFailed();
                    return;
                }
                InputStream inputStream = null;
                try {
                    URL url = new URL(campaign.getIconUrl());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(10000);
                    // A 10 s connect timeout and a 30 s read timeout bound each download; any
                    // status other than 200 is a failure.
                    conn.setReadTimeout(30000);
                    conn.setRequestMethod("GET");
                    int code = conn.getResponseCode();
                    if (code == 200) {
                        inputStream = conn.getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        // A null or zero-sized decode result means the body was not a usable
                        // image.
                        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
                            notifyFailed();
                        } else {
                            holder.iconBitmap = bitmap;
                            // With loadCover set, reporting passes to the cover thread, and this
                            // thread ends without calling back.
                            if (loadCover) {
                                loadCover(context, holder);
                            } else {
                                if (callback != null) {
                                    notifySuccess(holder);
                                } else {
                                    notifyFailed();
                                }
                            }
                            Log.e("Ads","native icon bitmap load success");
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
                    // Closing runs on every path; a close failure is only printed and cannot
                    // change the reported outcome.
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        
        Thread thread = new Thread(task);
        thread.start();
    }

    private void loadCover(final Context context, final NativeAdHolder holder) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (holder == null) {
                    notifyFailed();
                    return;
                }
                Campaign campaign = holder.campaign;
                if (campaign == null) {
                    notifyFailed();
                    return;
                }
                InputStream inputStream = null;
                try {
                    URL url = new URL(campaign.getImageUrl());
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(30000);
                    connection.setRequestMethod("GET");
                    int code = connection.getResponseCode();
                    if (code == 200) {
                        inputStream = connection.getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
                            notifyFailed();
                        } else {
                            if (holder != null) {
                                // 按屏幕宽度缩放封面图
                                float scale = (float) context.getResources().getDisplayMetrics().widthPixels / bitmap.getWidth();
                                // One factor is passed for both axes: a screen 1080 pixels wide
                                // and an image 540 wide give 2.0, and an image wider than the
                                // screen gets a factor below 1.
                                holder.coverBitmap = BitmapScaler.scale(bitmap, scale, scale);
                                if (holder.coverBitmap == null || holder.coverBitmap.isRecycled()) {
                                    notifyFailed();
                                } else {
                                    if (callback != null) {
                                        notifySuccess(holder);
                                        Log.e("Ads","native cover bitmap load success");
                                    } else {
                                        notifyFailed();
                                    }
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
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }

    /**
     * Both notifiers do nothing when the callback is null or once either has fired, so the first
     * outcome wins.
     */
    private void notifyFailed() {
        if (callback != null && !callbackCalled) {
            callbackCalled = true;
            callback.loadFailed();
        }
    }

    private void notifySuccess(NativeAdHolder holder) {
        if (callback != null && !callbackCalled) {
            callbackCalled = true;
            callback.update(holder);
        }
    }

    /**
     * Clears the listener, releases the handler, then recycles both bitmaps, so views must stop
     * drawing them first. Each field is nulled, so a second call does nothing.
     */
    public void release(NativeAdHolder holder) {
        if (holder != null) {
            if (holder.nativeHandler != null) {
                holder.nativeHandler.setAdListener(null);
                holder.nativeHandler.release();
                holder.nativeHandler = null;
            }

            if (holder.iconBitmap != null && !holder.iconBitmap.isRecycled()) {
                holder.iconBitmap.recycle();
                holder.iconBitmap = null;
            }

            if (holder.coverBitmap != null && !holder.coverBitmap.isRecycled()) {
                holder.coverBitmap.recycle();
                holder.coverBitmap = null;
            }
        }
    }

    /**
     * Receives at most one of update or loadFailed per loader; outcomes from the image stage
     * arrive on a worker thread, so UI work must be posted to the main thread.
     */
    public interface NativeAdCallback {
        void update(NativeAdHolder holder);

        void loadFailed();
    }
}
