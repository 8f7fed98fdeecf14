/*
 * Keeps the app's settings in memory for the process and mirrors them in the private "user"
 * preferences. The first getInstance call loads every field, using a default for each missing key.
 * After that, setters change only memory, and nothing reaches storage until save writes all fields
 * back at once. Callers therefore set values and then call save, and a value changed in the
 * preferences by other code after loading is not seen.
 */
package com.dralavia.videodownloaderforinstagram.vo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, one instance per process. Values are read from the "user" preferences when
 * the instance is made and written back by save.
 */
public class User {

    /**
     * Made on the first getInstance call, whose context is used to read the preferences;
     * getInstance ignores the contexts of later calls.
     */
    private static User instance;

    /**
     * Turns on the debug entries (the ad-order test dialog and its order). Not persisted.
     */
    public boolean isDebugEnable = false;

    // 0: Instagram module, 1: Facebook module
    private int currentModule;
    // name of the folder under /InstaSave/; empty until the splash has chosen one
    private String downloadDir;
    private boolean showRedDot;
    private boolean guideFacebook;
    private String adOrder;
    private long lastShowSplashAdTime;
    private long lastShowFullAdTime;
    private int downloadFinishedNumber;
    private boolean downloadVideoCover;
    private int showUpdateDialogNumber;
    private boolean enableGa;
    private long gaErrorTime;
    private boolean enableFabric;
    private long fabricErrorTime;
    private boolean enableMobvista;
    private long mobvistaErrorTime;
    private boolean hasShowFacebookVideoDialog;

    /**
     * Key names here must match those in save one by one: a key spelled differently would load its
     * default on each start while save wrote to another key. guide_facebook and the three enable_
     * flags default to true; every other field defaults to false, 0 or an empty string.
     */
    private User(Context context) {
        SharedPreferences prefs = getPrefs(context);
        currentModule = prefs.getInt("current_module", 0);
        downloadDir = prefs.getString("download_dir", "");
        showRedDot = prefs.getBoolean("show_red_dot", false);
        guideFacebook = prefs.getBoolean("guide_facebook", true);
        adOrder = prefs.getString("ad_order", "");
        lastShowSplashAdTime = prefs.getLong("last_show_splash_ad_time", 0);
        lastShowFullAdTime = prefs.getLong("last_show_full_ad_time", 0);
        downloadFinishedNumber = prefs.getInt("download_finished_number", 0);
        downloadVideoCover = prefs.getBoolean("download_video_cover", false);
        showUpdateDialogNumber = prefs.getInt("show_update_dialog_number", 0);
        enableGa = prefs.getBoolean("enable_ga", true);
        gaErrorTime = prefs.getLong("ga_error_time", 0);
        enableFabric = prefs.getBoolean("enable_fabric", true);
        fabricErrorTime = prefs.getLong("fabric_error_time", 0);
        enableMobvista = prefs.getBoolean("enable_mobvista", true);
        mobvistaErrorTime = prefs.getLong("mobvista_error_time", 0);
        hasShowFacebookVideoDialog = prefs.getBoolean("has_show_facebook_video_dialog", false);
    }

    /**
     * Synchronized so that concurrent first calls still make only one instance.
     */
    public static synchronized User getInstance(Context context) {
        if (instance == null) {
            instance = new User(context);
        }
        return instance;
    }

    /**
     * MODE_PRIVATE keeps the file to this app's user id.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    /**
     * Writes every field, not just the changed ones, so one call after several setters saves them
     * all. apply updates the in-memory preferences at once and writes to disk in the background,
     * so it does not block the caller and returns no result.
     */
    public synchronized void save(Context context) {
        getPrefs(context).edit()
                .putInt("current_module", currentModule)
                .putString("download_dir", downloadDir)
                .putBoolean("show_red_dot", showRedDot)
                .putBoolean("guide_facebook", guideFacebook)
                .putString("ad_order", adOrder)
                .putLong("last_show_splash_ad_time", lastShowSplashAdTime)
                .putLong("last_show_full_ad_time", lastShowFullAdTime)
                .putInt("download_finished_number", downloadFinishedNumber)
                .putBoolean("download_video_cover", downloadVideoCover)
                .putInt("show_update_dialog_number", showUpdateDialogNumber)
                .putBoolean("enable_ga", enableGa)
                .putLong("ga_error_time", gaErrorTime)
                .putBoolean("enable_fabric", enableFabric)
                .putLong("fabric_error_time", fabricErrorTime)
                .putBoolean("enable_mobvista", enableMobvista)
                .putLong("mobvista_error_time", mobvistaErrorTime)
                .putBoolean("has_show_facebook_video_dialog", hasShowFacebookVideoDialog)
                .apply();
    }

    public int getCurrentModule() {
        return currentModule;
    }

    /**
     * Like every setter here, this reaches storage only after save.
     */
    public void setCurrentModule(int currentModule) {
        this.currentModule = currentModule;
    }

    public String getDownloadDir() {
        return downloadDir;
    }

    /**
     * An empty name means no folder has been chosen yet, so setting "" and saving returns to that
     * state.
     */
    public void setDownloadDir(String downloadDir) {
        this.downloadDir = downloadDir;
    }

    public boolean isShowRedDot() {
        return showRedDot;
    }

    public void setShowRedDot(boolean showRedDot) {
        this.showRedDot = showRedDot;
    }

    public boolean isGuideFacebook() {
        return guideFacebook;
    }

    public void setGuideFacebook(boolean guideFacebook) {
        this.guideFacebook = guideFacebook;
    }

    public String getAdOrder() {
        return adOrder;
    }

    public void setAdOrder(String adOrder) {
        this.adOrder = adOrder;
    }

    public long getLastShowSplashAdTime() {
        return lastShowSplashAdTime;
    }

    public void setLastShowSplashAdTime(long lastShowSplashAdTime) {
        this.lastShowSplashAdTime = lastShowSplashAdTime;
    }

    /**
     * Some fields, this one among them, have a setter but no getter here; save still writes them,
     * and the next start loads them back.
     */
    public void setLastShowFullAdTime(long lastShowFullAdTime) {
        this.lastShowFullAdTime = lastShowFullAdTime;
    }

    public int getDownloadFinishedNumber() {
        return downloadFinishedNumber;
    }

    /**
     * Loaded with a default of 0, so a fresh install counts from zero.
     */
    public void setDownloadFinishedNumber(int downloadFinishedNumber) {
        this.downloadFinishedNumber = downloadFinishedNumber;
    }

    public boolean isDownloadVideoCover() {
        return downloadVideoCover;
    }

    public void setDownloadVideoCover(boolean downloadVideoCover) {
        this.downloadVideoCover = downloadVideoCover;
    }

    public int getShowUpdateDialogNumber() {
        return showUpdateDialogNumber;
    }

    public void setShowUpdateDialogNumber(int showUpdateDialogNumber) {
        this.showUpdateDialogNumber = showUpdateDialogNumber;
    }

    public boolean isEnableGa() {
        return enableGa;
    }

    /**
     * enableGa defaults to true, so the flag reads true until it is set to false and saved.
     */
    public void setEnableGa(boolean enableGa) {
        this.enableGa = enableGa;
    }

    public void setGaErrorTime(long gaErrorTime) {
        this.gaErrorTime = gaErrorTime;
    }

    public void setEnableFabric(boolean enableFabric) {
        this.enableFabric = enableFabric;
    }

    public void setFabricErrorTime(long fabricErrorTime) {
        this.fabricErrorTime = fabricErrorTime;
    }

    public boolean isEnableMobvista() {
        return enableMobvista;
    }

    public void setEnableMobvista(boolean enableMobvista) {
        this.enableMobvista = enableMobvista;
    }

    public void setMobvistaErrorTime(long mobvistaErrorTime) {
        this.mobvistaErrorTime = mobvistaErrorTime;
    }

    /**
     * False on a fresh install; once set to true and saved, it stays true across restarts until it
     * is set back.
     */
    public boolean isHasShowFacebookVideoDialog() {
        return hasShowFacebookVideoDialog;
    }

    public void setHasShowFacebookVideoDialog(boolean hasShowFacebookVideoDialog) {
        this.hasShowFacebookVideoDialog = hasShowFacebookVideoDialog;
    }
}
