/*
 * Answers the splash questions from the stored server config through one shared instance. Every
 * call parses the stored JSON again, so a new config takes effect on the next call. Any parse
 * exception yields an empty object, so each getter returns its default.
 */
package com.cc.promote;

import android.content.Context;

import com.cc.promote.prefs.AdChannelUtils;

import org.json.JSONObject;

/**
 * The splash rules of the stored server config: "splash_show" and "splash_ad" (1 on), and
 * "splash_ad_interval" (minutes between two splash ads, 30 by default).
 */
public class SplashConfig {

    private static SplashConfig instance;

    public static synchronized SplashConfig getInstance() {
        if (instance == null) {
            instance = new SplashConfig();
        }
        return instance;
    }

    public boolean isSplashEnabled(Context context) {
        return readConfig(context).optInt("splash_show", 0) == 1;
    }

    public boolean isSplashAdEnabled(Context context) {
        return readConfig(context).optInt("splash_ad", 0) == 1;
    }

    public long getSplashAdInterval(Context context) {
        // Converts minutes to milliseconds. The default of 30 gives 30 × 60 × 1000 = 1,800,000 ms.
        return readConfig(context).optLong("splash_ad_interval", 30) * 60 * 1000;
    }

    private static JSONObject readConfig(Context context) {
        try {
            return new JSONObject(AdChannelUtils.getServerConfig(context));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
