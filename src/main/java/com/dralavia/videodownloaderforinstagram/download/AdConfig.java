/*
 * Decides from the server config JSON whether promotional ads may be shown, reading it through
 * AdChannelUtils and caching each answer in a static field for the life of the process.
 * shouldShowFunny rolls a random percentage once against funny_chance, and showMobvistaAd preloads
 * the ad helper only when that roll allowed it. shouldShowReallyAd caches the raw show_really_ad
 * value and answers true only for 0.
 */
package com.dralavia.videodownloaderforinstagram.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Random;

import com.cc.promote.prefs.AdChannelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AdConfig {
    /**
     * -1 means not fetched yet; otherwise it holds 1 or 0 for the cached decision.
     */
    private static int funnyChanceCache = -1;
    private static int showReallyAdCache = -1;
    /**
     * Clears only the funny-chance cache, so the next shouldShowFunny rolls again; the
     * show_really_ad cache keeps its value.
     */
    public static void reset() {
        funnyChanceCache = -1;
    }

    public static boolean shouldShowFunny(Context context){
        if(funnyChanceCache == -1){
            funnyChanceCache = fetchFunnyChance(context)? 1 : 0;
        }
        return funnyChanceCache == 1;
    }

    private static boolean fetchFunnyChance(Context context){
        String config = AdChannelUtils.getServerConfig(context);
        int funnyChance = -1;
        if(!TextUtils.isEmpty(config)) {
            try {
                JSONObject jsonObject = new JSONObject(config);
                funnyChance = jsonObject.optInt("funny_chance", -1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.e("log", "funny_chance = " + funnyChance);
        // random is 1 to 100. A missing, empty or unparsable config leaves funnyChance at -1, so
        // the result is always true; with funny_chance 30, rolls 31 to 100 pass, a 70% chance; 100
        // or more never passes.
        int random = new Random().nextInt(100) + 1;
        if(random > funnyChance) {
            return true;
        }
        return false;
    }


    public static boolean shouldShowReallyAd(Context context){
        if(showReallyAdCache == -1){
            showReallyAdCache = fetchShowReallyAd(context);
        }
        // A missing config, a missing key or bad JSON all give 0, so the answer is true; any other
        // stored number gives false.
        return showReallyAdCache == 0;
    }
    
    private static int fetchShowReallyAd(Context context){
        String config = AdChannelUtils.getServerConfig(context);
        int showReallyAd = 0;
        if(!TextUtils.isEmpty(config)) {
            try {
                JSONObject jsonObject = new JSONObject(config);
                showReallyAd = jsonObject.optInt("show_really_ad", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.e("log", "show_really_ad = " + showReallyAd);
        return showReallyAd;
    }

    public static void showMobvistaAd(Context context) {
        if (AdConfig.shouldShowFunny(context)) {
            // Failures from the preload are printed and swallowed, so callers never see them.
            try {
                cc.promote.mobvista.MobvistaHelper.preload();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
