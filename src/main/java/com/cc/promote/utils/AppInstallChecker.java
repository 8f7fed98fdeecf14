/*
 * Answers whether a package is present, asking the PackageManager once per package name and
 * caching each answer in a map on a single shared instance.
 */
package com.cc.promote.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

public class AppInstallChecker{

	private static AppInstallChecker instance;
	private Map<String, Boolean> installedCache = new HashMap<String, Boolean>();

	private AppInstallChecker() {
	}

	public static synchronized AppInstallChecker getInstance(){
		if (instance == null) {
			instance = new AppInstallChecker();
		}
		return instance;
	}
	
	public boolean isInstalled(Context context, String packageName) {
		boolean result = false;
		
		// A cached answer is returned without a new lookup, so installs or removals after the
		// first check are not seen while the process lives.
		if (installedCache != null && installedCache.containsKey(packageName)){
			if (installedCache.get(packageName)){
				result = true;
			} 
		} else {
			PackageInfo packageInfo = null; 
			try {
				// The flag also finds packages removed with their data kept, which count as
				// installed here; a missing package or a null context throws and is cached as
				// false.
				packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			} catch (Exception e) {
			} catch (Error e) {
				e.printStackTrace();
				packageInfo = null;
			}

			if(packageInfo == null){
				if (installedCache != null){
					installedCache.put(packageName, false);
				}
			}else{
				if (installedCache != null){
					installedCache.put(packageName, true);
				}
				result = true;
			}			
		}

		return result;
	}
}
