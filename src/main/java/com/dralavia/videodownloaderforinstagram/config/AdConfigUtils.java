/*
 * Tells which of two app builds is running by comparing the package name once and caching the
 * result, and derives feature switches from that type. isFacebookApp, isInstagramApp and
 * isInstagramEnabled all read getAppType. isFbDownloadMode also checks the module chosen in User.
 */
package com.dralavia.videodownloaderforinstagram.config;

import android.content.Context;
import android.text.TextUtils;

import com.dralavia.videodownloaderforinstagram.download.CrashLogUtil;
import com.dralavia.videodownloaderforinstagram.download.GaTracker;
import com.dralavia.videodownloaderforinstagram.vo.User;

public class AdConfigUtils {
    public static boolean isFacebookApp(Context context) {
        return getAppType(context) == 2;
    }

    public static boolean isInstagramApp(Context context) {
        return getAppType(context) == 1;
    }

    /**
     * 0 means not yet computed. It is set to 1 before any check, so an empty or unrecognized
     * package name stays type 1 and is never checked again.
     */
    private static int cachedType = 0;

    // 1: Instagram build, 2: Facebook build; computed once and cached
    private static int getAppType(Context context) {
        if (cachedType == 0) {
            cachedType = 1;
            String packageName = context.getPackageName();
            // An empty package name is logged and tracked only on the first call, because the
            // cache is already set to 1 by then.
            if (TextUtils.isEmpty(packageName)) {
                CrashLogUtil.writeLog(context, "package name is null");
                GaTracker.sendEvent(context, "get app type error", "", "");
            } else {
                if (packageName.equals("com.dralavia.videodownloaderforinstagram")) {
                    cachedType = 1;
                } else if (packageName.equals("facebookvideodownloader.videodownloader.videodownloaderforfacebook")) {
                    cachedType = 2;
                }
            }
        }
        return cachedType;
    }

    public static boolean isInstagramEnabled(Context context) {
        return !isFacebookApp(context);
    }

    /**
     * True when videos come from Facebook: the Facebook build, or its module chosen in this one.
     */
    public static boolean isFbDownloadMode(Context context) {
        return isFacebookApp(context) || User.getInstance(context).getCurrentModule() == 1;
    }

    public static String getTrackingId() {
        return "YOUR_GA_TRACKING_ID";
    }

}
