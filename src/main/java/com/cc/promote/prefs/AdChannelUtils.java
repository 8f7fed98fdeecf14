package com.cc.promote.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * What the promotion library keeps between runs: the server address and app code, the config and
 * promotion list that DownloadService fetched, the time of the next fetch, and the packages the
 * user already clicked.
 */
public class AdChannelUtils {

    private static final String DEFAULT_AD_ORDER = "[\"a-a-h\",\"a-a-l\",\"alt\",\"s\"]";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("promote", Context.MODE_PRIVATE);
    }

    /**
     * Keeps the promotion server address.
     */
    public static void saveServerUrl(Context context, String url) {
        getSharedPreferences(context).edit().putString("server_url", url).apply();
    }

    public static String getServerUrl(Context context) {
        return getSharedPreferences(context).getString("server_url", "");
    }

    public static void saveCode(Context context, String code) {
        getSharedPreferences(context).edit().putString("code", code).apply();
    }

    public static String getCode(Context context) {
        return getSharedPreferences(context).getString("code", "");
    }

    /**
     * The promotion list (a JSON array of apps, with icon and cover as local files), or "".
     */
    public static String getPromoteList(Context context) {
        return getSharedPreferences(context).getString("promote_list", "");
    }

    public static void savePromoteList(Context context, String list) {
        getSharedPreferences(context).edit().putString("promote_list", list).apply();
    }

    /**
     * The config object fetched from the server, or "".
     */
    public static String getServerConfig(Context context) {
        return getSharedPreferences(context).getString("server_config", "");
    }

    public static void saveServerConfig(Context context, String config) {
        getSharedPreferences(context).edit().putString("server_config", config).apply();
    }

    public static long getNextTime(Context context) {
        return getSharedPreferences(context).getLong("next_time", 0);
    }

    public static void saveNextTime(Context context, long time) {
        getSharedPreferences(context).edit().putLong("next_time", time).apply();
    }

    public static boolean isPackageMarked(Context context, String packageName, int type) {
        return getSharedPreferences(context).getBoolean("mark_" + type + "_" + packageName, false);
    }

    public static void markPackage(Context context, String packageName, int type) {
        getSharedPreferences(context).edit().putBoolean("mark_" + type + "_" + packageName, true).apply();
    }

    /**
     * The card-ad order of the config ("ad_order"), else the built-in one.
     */
    public static String getDefaultAdOrder(Context context) {
        JSONObject config = readConfig(context);
        if (config != null && config.optJSONArray("ad_order") != null) {
            return config.optJSONArray("ad_order").toString();
        }
        return DEFAULT_AD_ORDER;
    }

    public static boolean shouldPreloadMobvista(Context context) {
        JSONObject config = readConfig(context);
        return config != null && config.optInt("preload_mobvista", 0) == 1;
    }

    private static JSONObject readConfig(Context context) {
        try {
            return new JSONObject(getServerConfig(context));
        } catch (Exception e) {
            return null;
        }
    }
}
