/*
 * Supplies interstitial frequency limits and show history. The cap and the interval come from the
 * server config JSON and are cached in memory after the first load. The last show time and today's
 * show count live in SharedPreferences. The count is stored as JSON holding a local yyyy-MM-dd
 * date plus a number, so it starts over when the date changes. Shows are recorded through
 * incrementShowCount and updateLastShowTime.
 */
package com.cc.promote.interstitial;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import com.cc.promote.prefs.AdChannelUtils;

public class InterstitialFrequency {
    private static InterstitialFrequency instance;
    /**
     * -1 marks a field not yet loaded, and the getters call loadConfig while it holds, so a failed
     * parse that leaves -1 makes the next getter call try again.
     */
    private int adType = -1;
    private int adCount = -1;
    private int updateInterval = -1;

    public synchronized static InterstitialFrequency getInstance() {
        if (instance == null) {
            instance = new InterstitialFrequency();
        }
        return instance;
    }

    public int getAdCount(Context context) {
        if (adCount == -1) {
            loadConfig(context);
        }
        return adCount;
    }

    public int getUpdateInterval(Context context) {
        if (updateInterval == -1) {
            loadConfig(context);
        }
        return updateInterval;
    }

    /**
     * With no config or an empty one, the limits do not bind: the cap is Integer.MAX_VALUE and the
     * interval is 0 minutes. Missing keys take the same defaults through optInt. Only another call
     * to this method replaces the cached values.
     */
    public void loadConfig(Context context) {
        String promoteString = AdChannelUtils.getServerConfig(context);
        if (promoteString == null || promoteString.equals("")) {
            adType = 0;
            adCount = Integer.MAX_VALUE;
            updateInterval = 0;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(promoteString);
                adType = jsonObject.optInt("interstitialad_type", 0);
                adCount = jsonObject.optInt("interstitialad_count", Integer.MAX_VALUE);
                updateInterval = jsonObject.optInt("interstitialad_update_interval", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public long getLastShowTime(Context context) {
        SharedPreferences sharedPreferences = AdChannelUtils.getSharedPreferences(context);
        // Defaults to 0 when no show was recorded, so the elapsed time is the whole epoch offset
        // and the interval check passes.
        return sharedPreferences.getLong("last_interstitial_ad_show_time", 0L);
    }

    public void updateLastShowTime(Context context) {
        SharedPreferences sharedPreferences = AdChannelUtils.getSharedPreferences(context);
        sharedPreferences.edit().putLong("last_interstitial_ad_show_time", System.currentTimeMillis()).apply();
    }

    /**
     * Writes {time, count}: if the stored date equals today's, one is added, and a different date
     * or no record starts at 1. If the stored value fails to parse, whatever was put before the
     * exception is saved, and getShowCount reads that as 0.
     */
    public void incrementShowCount(Context context) {
        JSONObject jsonObject = new JSONObject();
        SharedPreferences sharedPreferences = AdChannelUtils.getSharedPreferences(context);
        String countString = sharedPreferences.getString("interstitialad_show_count", "");
        try {
            if (!countString.equals("")) {
                JSONObject countObj = new JSONObject(countString);
                String date = countObj.getString("time");
                if (date.equals(formatDate(getDayStartMillis()))) {
                    jsonObject.put("time", countObj.getString("time"));
                    jsonObject.put("count", countObj.getInt("count") + 1);
                } else {
                    jsonObject.put("time", formatDate(getDayStartMillis()));
                    jsonObject.put("count", 1);
                }
            } else {
                jsonObject.put("time", formatDate(getDayStartMillis()));
                jsonObject.put("count", 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        sharedPreferences.edit().putString("interstitialad_show_count", jsonObject.toString()).apply();
    }

    /**
     * Returns 0 when there is no record, when the record is from another day, or when it fails to
     * parse.
     */
    public int getShowCount(Context context) {
        int count = 0;
        SharedPreferences sharedPreferences = AdChannelUtils.getSharedPreferences(context);
        String countString = sharedPreferences.getString("interstitialad_show_count", "");
        if (!countString.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(countString);
                String date = jsonObject.getString("time");
                if (date.equals(formatDate(getDayStartMillis()))) {
                    count = jsonObject.getInt("count");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * The result formats to the same date string as now does in the default time zone, so stored
     * and compared dates both come from it.
     */
    private long getDayStartMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // 截断到当天零点
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private String formatDate(long millis) {
        // Locale.ENGLISH keeps the digits ASCII, so stored dates compare equal whatever the device
        // locale is.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date date = new Date();
        date.setTime(millis);
        return inputFormat.format(date);
    }
}
