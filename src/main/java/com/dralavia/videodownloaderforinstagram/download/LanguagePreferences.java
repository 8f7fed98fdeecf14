/*
 * Reads and writes integer settings in the private "thirtyDayFit" preferences file, with one
 * static cached language index where -100 means empty. getLanguageIndex fills that cache on first
 * call from whatever name and default it is given and returns the cached value afterwards;
 * setLanguageIndex refreshes it only for "langage_index" but always writes the preference.
 */
package com.dralavia.videodownloaderforinstagram.download;

import android.content.Context;
import android.content.SharedPreferences;

public class LanguagePreferences {

    private synchronized static SharedPreferences getPrefs(Context context){
        return context.getSharedPreferences("thirtyDayFit",
                Context.MODE_PRIVATE);
    }

    private static int languageIndex = -100;

    public synchronized static int getLanguageIndex(Context context, String name, int def){
        if(languageIndex == -100){
            languageIndex = getPrefs(context).getInt(name, def);
        }
        return languageIndex;
    }

    public synchronized static void setLanguageIndex(Context context, String key, int value){
        if(key.equals("langage_index")){
            languageIndex = value;
        }
        getPrefs(context).edit().putInt(key, value).apply();
    }

}
