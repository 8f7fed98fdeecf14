/*
 * Sends Google Analytics screen views, events and exceptions through one lazily created instance
 * and its cached tracker. Each public send first checks the user's GA setting via User, then
 * builds a hit and sends it. Any Exception or Error is printed and dropped, so callers never see a
 * failure. trackEvent also writes the same event to the crash log through CrashLogUtil.
 */
package com.dralavia.videodownloaderforinstagram.download;

import android.content.Context;

import com.dralavia.videodownloaderforinstagram.config.AdConfigUtils;
import com.dralavia.videodownloaderforinstagram.vo.User;

public class GaTracker {

    /**
     * Created on first use by getInstance and kept for the life of the process.
     */
    private static GaTracker instance = null;
    /**
     * Built once by getTracker and reused for every later hit.
     */
    private com.google.android.gms.analytics.Tracker tracker;
    private com.google.android.gms.analytics.GoogleAnalytics analytics;

    private GaTracker() {
    }

    private boolean isGaEnabled(Context context) {
        return User.getInstance(context).isEnableGa();
    }

    public static void sendScreen(Context context, String screenName) {
        GaTracker tracker = getInstance();

        // getInstance never returns null, so the GA setting alone decides whether anything is
        // sent.
        if (tracker != null && tracker.isGaEnabled(context)) {
            try {
                com.google.android.gms.analytics.Tracker t = tracker.getTracker(context);
                t.setScreenName(screenName);
                t.send((new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder()).build());
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }

    }

    public static void sendEvent(Context context, String category, String action, String label) {
        sendEvent(context, category, action, label, null);
    }

    public static void sendEvent(Context context, String category, String action, String label, Long value) {
        GaTracker tracker = getInstance();
        if (tracker != null && tracker.isGaEnabled(context)) {
            try {
                com.google.android.gms.analytics.HitBuilders.EventBuilder builder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
                builder.setCategory(category);
                builder.setAction(action);
                builder.setLabel(label);

                tracker.getTracker(context).send(builder.build());
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    public static void trackEvent(Context context, String category, String action, String content) {
        sendEvent(context, category, action, content, null);
        // Written as category-action-content; for example, category x, action y and empty content
        // give "x-y-".
        CrashLogUtil.writeLog(context, category + "-" + action + "-" + content);
    }


    public static void sendException(Context context, String des, Throwable t, boolean isFatal) {
        GaTracker tracker = getInstance();
        if (tracker != null && tracker.isGaEnabled(context)) {
            try {
                com.google.android.gms.analytics.HitBuilders.ExceptionBuilder builder = new com.google.android.gms.analytics.HitBuilders.ExceptionBuilder();
                // The description is des, a colon, then the throwable's message, which prints as
                // "null" when the message is null. A null throwable throws here and is caught
                // below, so nothing is sent.
                builder.setDescription(des + ":" + t.getMessage());
                builder.setFatal(isFatal);

                tracker.getTracker(context).send(builder.build());
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The tracker is built on the first call and reused after that, so the check on
     * AdConfigUtils.isInstagramApp(context) only decides which id is used on that first call.
     */
    private com.google.android.gms.analytics.Tracker getTracker(Context context) {

        // The analytics instance is looked up from the application context on every call, even
        // when the tracker is already cached.
        analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context.getApplicationContext());
        if (tracker != null) {
            return tracker;
        } else {
            if (AdConfigUtils.isInstagramApp(context)) {
                tracker = analytics.newTracker(AdConfigUtils.getTrackingId());
                return tracker;
            } else {
                tracker = analytics.newTracker("UA-00000000-1");
                return tracker;
            }

        }

    }

    /**
     * Lazy creation without locking; the instance carries only the cached tracker and analytics
     * handle.
     */
    private static GaTracker getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new GaTracker();
        return instance;
    }
}
