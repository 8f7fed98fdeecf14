/*
 * Reports analytics events through GaTracker, initialises two ad SDKs at most once per process,
 * and keeps a persisted ad error flag. The flag is a code and a timestamp in the "Global" shared
 * preferences. markAdError and clearAdError write both, and isAdError loads the code into a static
 * cache, treating a stamp older than seven days as cleared. All state is static, so it lasts for
 * the life of the process.
 */
package com.dralavia.videodownloaderforinstagram.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.cc.promote.loader.NativeAdLoader;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.config.AdConfigUtils;

import cc.promote.mobvista.MobvistaConfig;
import cc.promote.mobvista.MobvistaHelper;

public class AdManager {

    /**
     * Set only after initSdk returns, so a call that throws leaves it false and the next
     * initAltamob call tries again.
     */
    private static boolean altamobInitialized = false;
    /**
     * Set before MobvistaHelper.init runs, so a failed init is not retried in this process.
     */
    private static boolean mobvistaInitialized = false;
    /**
     * Cached copy of the stored error code. -1 means it has not been read yet, and only a value of
     * 1 counts as an error.
     */
    private static int adErrorCode = -1;

    public static void logAdEvent(Context context, String adClass, String origin, String adID, String action) {
        // Joins the three parts with underscores: class "native", origin "home" and id "42" give
        // "native_home_42", sent under a fixed category with action.
        String eventName = adClass + "_" + origin + "_" + adID;
        GaTracker.trackEvent(context, "广告统计", eventName, action);
    }

    // 下载成功
    public static void logDownloadSuccess(Context context, String from) {
        GaTracker.sendScreen(context, "download success_new");
        GaTracker.trackEvent(context, "download event", "download success", from);
    }


    // 下载失败
    public static void logDownloadFail(Context context, String from) {
        GaTracker.sendScreen(context, "download fail_new");
        GaTracker.trackEvent(context, "download event", "download fail", from);
    }

    public static void initAltamob(Context context) {
        if (!altamobInitialized) {
            try {
                NativeAdLoader.initSdk(context.getApplicationContext(), false);
                CrashLogUtil.writeLog(context, "init altamob ad");
                altamobInitialized = true;
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }

    public static void initMobvista(final Context context, final String unitId) {
        try {
            // Initialises only when AdConfig.shouldShowFunny allows it. If that returns false the
            // flag stays unset, so a later call may still initialise.
            if (!mobvistaInitialized && AdConfig.shouldShowFunny(context)) {
                mobvistaInitialized = true;
                MobvistaHelper.init(context.getApplicationContext(), new MobvistaConfig() {
                    @Override
                    public String getAppId() {
                        // These getters choose between two values by calling isFacebookApp on the
                        // captured context each time they are invoked.
                        return AdConfigUtils.isFacebookApp(context) ? "YOUR_MOBVISTA_APP_ID_ALT" : "YOUR_MOBVISTA_APP_ID";
                    }

                    @Override
                    public String getAppKey() {
                        return "YOUR_MOBVISTA_APP_KEY";
                    }

                    @Override
                    public String getUnitId() {
                        return unitId;
                    }

                    @Override
                    public String getSecondaryUnitId() {
                        return AdConfigUtils.isFacebookApp(context) ? "YOUR_MOBVISTA_SECONDARY_UNIT_ID_ALT" : "YOUR_MOBVISTA_SECONDARY_UNIT_ID";
                    }

                    @Override
                    public int getToolbarColor() {
                        return R.color.colorPrimary;
                    }

                    @Override
                    public int getTabBackgroundColor() {
                        return R.color.colorPrimary;
                    }

                    @Override
                    public int getTabIndicatorColor() {
                        return AdConfigUtils.isFacebookApp(context) ? R.color.white : R.color.colorAccent;
                    }

                    @Override
                    public int getButtonColor() {
                        return R.color.colorPrimary;
                    }

                    @Override
                    public int getStatusBarColor() {
                        return R.color.colorPrimaryDark;
                    }

                    @Override
                    public String getTabSelectedTextColor() {
                        return "#FFFFFF";
                    }

                    @Override
                    public String getTabTextColor() {
                        return "#99FFFFFF";
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static boolean isAdError(Context context) {
        try {
            // Preferences are read only while the cache is -1. After that the cached value is
            // returned even if markAdError or clearAdError later change the stored entries.
            if (adErrorCode == -1) {
                // 读取
                long time = getPrefs(context).getLong("ad_error_time", 0);
                long currentTime = System.currentTimeMillis();
                // 7 天 置为 不失败
                if (currentTime - time > 7 * 86400 * 1000) {
                    // clearAdError stores code 0 but leaves the cache at -1, so this call returns
                    // false and the next one re-reads the new entry.
                    clearAdError(context);
                } else {
                    adErrorCode = getPrefs(context).getInt("ad_error_code", 0);
                }
            }
            return adErrorCode == 1;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return false;
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("Global", Context.MODE_PRIVATE);
    }

    public static void markAdError(Context context) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("ad_error_code", 1);
        editor.putLong("ad_error_time", System.currentTimeMillis());
        editor.apply();
    }

    public static void clearAdError(Context context) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("ad_error_code", 0);
        // Stamping the time on clear restarts the seven-day window checked by isAdError.
        editor.putLong("ad_error_time", System.currentTimeMillis());
        editor.apply();
    }
}
