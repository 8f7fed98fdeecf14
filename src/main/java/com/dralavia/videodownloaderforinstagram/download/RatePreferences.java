/*
 * Stores the saved app version and the rate-prompt counter in the private "instaget" preferences
 * file, either through an instance holding the preferences or through the static getPrefs. Writes
 * use apply; reads return -1 for version and 0 for rate_count when nothing is stored or prefs is
 * null.
 */
package com.dralavia.videodownloaderforinstagram.download;

import android.content.Context;
import android.content.SharedPreferences;

public class RatePreferences {

	private SharedPreferences prefs;

	public RatePreferences(Context context) {
		prefs = context.getSharedPreferences("instaget",
				Context.MODE_PRIVATE);
	}

	public static SharedPreferences getPrefs(Context context){
		return context.getSharedPreferences("instaget",
				Context.MODE_PRIVATE);
	}
	public void setVersion(int version){
		if(prefs != null)
			prefs.edit().putInt("version", version).apply();
	}
	public int getVersion(){
		if(prefs != null)
			return prefs.getInt("version", -1);
		return -1;
	}

	public void setRateCount(int rateCount) {
		if (prefs != null)
			prefs.edit().putInt("rate_count", rateCount).apply();
	}
	public int getRateCount() {
		if (prefs != null)
			return prefs.getInt("rate_count", 0);
		return 0;
	}
}
