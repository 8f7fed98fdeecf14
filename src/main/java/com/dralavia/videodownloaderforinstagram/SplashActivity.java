/*
 * Chooses the first screen after launch and, on a first run, picks the download folder. onCreate
 * takes one of three paths. It can open MainActivity at once. It can show the splash image while a
 * background thread picks or moves the folder. Or it can show the image and then an ad. The last
 * two paths each post one delayed message to navigationHandler, which opens MainActivity and, for
 * the ad message, also shows a full-screen or card ad. The navigated flag stops the ad message
 * from navigating twice, and onDestroy removes pending messages.
 */
package com.dralavia.videodownloaderforinstagram;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.orhanobut.logger.Logger;
import com.bumptech.glide.Glide;
import com.cc.promote.SplashConfig;
import com.liulishuo.filedownloader.FileDownloader;
import com.dralavia.videodownloaderforinstagram.db.HistoryManager;
import com.dralavia.videodownloaderforinstagram.download.AdConfig;
import com.dralavia.videodownloaderforinstagram.download.AppInfoHelper;
import com.dralavia.videodownloaderforinstagram.download.CrashLogUtil;
import com.dralavia.videodownloaderforinstagram.download.GaTracker;
import com.dralavia.videodownloaderforinstagram.download.MediaTools;
import com.dralavia.videodownloaderforinstagram.ads.FullAdManager;
import com.dralavia.videodownloaderforinstagram.ads.FullCardAdManager;
import com.dralavia.videodownloaderforinstagram.vo.User;

import java.io.File;
import java.io.FileFilter;

public class SplashActivity extends AppCompatActivity {


    /**
     * Set once navigation has begun. Only the SHOW_AD case checks it.
     */
    private boolean navigated = false;

    /**
     * Message codes for navigationHandler: SHOW_AD opens MainActivity and then an ad, SHOW_MAIN
     * only opens MainActivity.
     */
    private static final int SHOW_AD = 0;
    private static final int SHOW_MAIN = 1;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The splash is shown only when SplashConfig enables it or no download folder is stored
        // yet. Otherwise MainActivity opens at once.
        if (SplashConfig.getInstance().isSplashEnabled(this) || TextUtils.isEmpty(User.getInstance(this).getDownloadDir())) {
            // The window tweaks are best-effort. requestWindowFeature must run before
            // setContentView, so any exception or error here is printed and the layout is still
            // set.
            try {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                // SYSTEM_UI_FLAG_FULLSCREEN exists only from API 16, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
            setContentView(R.layout.activity_splash);
            ImageView iconImage = (ImageView) findViewById(R.id.splash_icon);
            // First run with mounted external storage picks the folder in the background. If
            // storage is not mounted, the ad-or-main branch below runs instead and no folder is
            // stored on this launch.
            if (TextUtils.isEmpty(User.getInstance(this).getDownloadDir()) && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Glide.with(this)
                        .load(R.drawable.splash_icon)
                        .crossFade(1000)
                        .into(iconImage);
                // File work runs off the main thread. The finally block makes sure MainActivity
                // opens 300 ms later even when renaming throws.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            renameDownloadDir();
                        } catch (Exception e) {
                            e.printStackTrace();
                            GaTracker.trackEvent(SplashActivity.this, "rename download dir", "exception", e.getMessage());
                            CrashLogUtil.writeLog(SplashActivity.this, "rename download dir fail exception = " + e.getMessage());
                        } finally {
                            navigationHandler.sendEmptyMessageDelayed(SHOW_MAIN, 300);
                        }

                    }
                }.start();
            } else {
                // The ad path needs the SplashConfig gate, an elapsed interval since the last splash
                // ad, and a ready ad of whichever kind shouldShowReallyAd selects.
                if (SplashConfig.getInstance().isSplashAdEnabled(this) && isSplashAdDue() && FullAdManager.getInstance().shouldShowFullAd(this) &&
                        ((!AdConfig.shouldShowReallyAd(this) && FullCardAdManager.getInstance().hasCachedAd()) || (AdConfig.shouldShowReallyAd(this) && FullAdManager.getInstance().isFullAdReady()))) {
                    Log.e("splash ads", "check has ad");
                    Glide.with(this)
                            .load(R.drawable.splash_icon)
                            .crossFade(3000)
                            .into(iconImage);
                    // The ad message fires after 1000 ms, while the 3000 ms cross-fade is still
                    // running.
                    navigationHandler.sendEmptyMessageDelayed(SHOW_AD, 1000);
                } else {
                    Glide.with(this)
                            .load(R.drawable.splash_icon)
                            .dontAnimate()
                            .into(iconImage);
                    // With no ad due, the icon shows without animation and MainActivity opens
                    // after 300 ms.
                    navigationHandler.sendEmptyMessageDelayed(SHOW_MAIN, 300);
                }
            }
        } else {
            navigated = true;
            goToMainActivity();
        }
    }

    /**
     * Picks the subfolder name under InstaSave and saves it as the user's download folder. With no
     * recent history, it reuses the first subfolder that holds the marker file, or else takes a
     * free generated name. With history, it moves the old download subfolder to a free generated
     * name and re-registers its media; if the move fails, it keeps the name "download". If there
     * is no old download folder, the free name is still saved.
     */
    private void renameDownloadDir() {
        GaTracker.trackEvent(SplashActivity.this, "rename download dir", "rename start", "");
        // This default survives only on the new-user path when InstaSave does not exist as a
        // directory; then no free-name check is done.
        String dirName = AppInfoHelper.generateDirName();
        File dir = new File(Environment.getExternalStorageDirectory() + "/InstaSave/");
        if (HistoryManager.getInstance().hasNoRecent(this)) {
            GaTracker.trackEvent(SplashActivity.this, "rename download dir", "is newUser start", "");
            //new user
            boolean hasMayBeMyDir = false;
            //查找已有的目录
            if (dir.exists() && dir.isDirectory()) {
                File[] subDirs = dir.listFiles();
                // A folder that cannot be listed (no storage permission yet) holds no marker.
                for (File subDir : subDirs != null ? subDirs : new File[0]) {
                    if (subDir.exists() && subDir.isDirectory()) {
                        // The marker file marks a folder as this app's. The first match in
                        // listFiles order wins, and that order is not specified.
                        File markerFile = new File(subDir, AppInfoHelper.getMarkerFileName());
                        Logger.d("subDir name = " + subDir.getName(), new Object[0]);
                        if (markerFile.exists()) {
                            hasMayBeMyDir = true;
                            dirName = subDir.getName();
                            break;
                        }
                    }
                }
                if (!hasMayBeMyDir) {
                    dirName = findUniqueSubDirName(dir);
                }
            }
            GaTracker.trackEvent(SplashActivity.this, "rename download dir", "is newUser finished", "");
        } else {
            //not new user
            GaTracker.trackEvent(SplashActivity.this, "rename download dir", "is not newUser", "");
            dirName = findUniqueSubDirName(dir);
            File destDir = new File(Environment.getExternalStorageDirectory() + "/InstaSave/" + dirName + "/");
            File srcDir = new File(Environment.getExternalStorageDirectory() + "/InstaSave/download/");
            if (srcDir.exists() && srcDir.isDirectory()) {
                // The media files are listed before the move so each one can be re-registered
                // under its new path afterward.
                File[] files = srcDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.getName().endsWith(".jpg") || pathname.getName().endsWith(".png") || pathname.getName().endsWith(".mp4");
                    }
                });
                // renameTo moves the whole folder at once and returns false instead of throwing
                // when it cannot.
                boolean success = srcDir.renameTo(destDir);
                if (success) {
                    GaTracker.trackEvent(SplashActivity.this, "rename download dir", "success", "");
                    CrashLogUtil.writeLog(this, "rename download dir success ");
                    Logger.d("rename download dir success", new Object[0]);
                    // FileDownloader ids come from link and path, as generateId in the download
                    // dialog shows, so the stored task records are cleared once those paths have
                    // moved.
                    FileDownloader.getImpl().clearAllTaskData();
                    for (File file : files) {
                        // After the move the old path no longer exists, so its gallery entry is
                        // removed. The same file under destDir is then scanned so the gallery
                        // lists it there.
                        if (!file.exists()) {
                            MediaTools.deleteFromGallery(SplashActivity.this, file.getAbsolutePath());
                        }
                        File f = new File(destDir.getAbsolutePath(), file.getName());
                        if (f.exists()) {
                            MediaTools.scanMediaFile(SplashActivity.this, f.getAbsolutePath());
                        }
                    }
                } else {
                    // Falling back to the old name keeps downloads going to the folder that still
                    // holds the files.
                    dirName = "download";
                    GaTracker.trackEvent(SplashActivity.this, "rename download dir", "fail", "");
                    CrashLogUtil.writeLog(this, "rename download dir fail");
                    Logger.d("rename download dir fail", new Object[0]);
                }
            }
        }
        // This is reached only when nothing above throws. If the thread's catch runs instead, no
        // folder is saved, the folder stays empty and the first-run branch runs again on the next
        // launch.
        User.getInstance(SplashActivity.this).setDownloadDir(dirName);
        User.getInstance(SplashActivity.this).save(SplashActivity.this);
        GaTracker.trackEvent(SplashActivity.this, "rename download dir", "rename finished", "");
    }

    /**
     * Returns the generated name if no directory by that name exists in dir. Otherwise it tries an
     * added _0, _1 and so on until one is free. Example, when generateDirName returns N on each
     * call: with directories N and N_0 present, it tries N_0 and then N_1 and returns N_1. A plain
     * file with the name does not count as taken.
     */
    private String findUniqueSubDirName(File dir) {
        //查找尚未被占用的目录名
        String dirName = AppInfoHelper.generateDirName();
        File downloadDir = new File(dir, dirName);
        int index = 0;
        while (downloadDir.exists() && downloadDir.isDirectory()) {
            dirName = AppInfoHelper.generateDirName() + "_" + index;
            index++;
            downloadDir = new File(dir, dirName);
        }
        return dirName;
    }

    /**
     * Created during construction on the main thread, so it uses that thread's looper and handles
     * messages sent from the rename thread there.
     */
    private Handler navigationHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case SHOW_AD:
                    if (!navigated) {
                        navigated = true;
                        goToMainActivity();
                        // shouldShowReallyAd picks the same ad kind whose readiness onCreate
                        // checked. The full ad is shown through the activity from resolveActivity,
                        // and the card ad through this splash.
                        if (AdConfig.shouldShowReallyAd(SplashActivity.this)) {
                            FullAdManager.getInstance().showAd(MainTabActivity.resolveActivity(SplashActivity.this), 1);
                        } else {
                            FullCardAdManager.getInstance().showFullCardAd(SplashActivity.this, 1);
                        }
                    }
                    break;
                case SHOW_MAIN:
                    // There is no navigated check: each onCreate branch posts at most one message,
                    // so this runs at most once.
                    goToMainActivity();
                    break;
            }
        }
    };

    /**
     * Finishing the splash removes it from the back stack, so pressing back in MainActivity does
     * not return here.
     */
    private synchronized void goToMainActivity() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * True only when more than the SplashConfig interval has passed since the last splash ad. Any
     * exception counts as not due. Example: shown 600000 ms ago with a 300000 ms interval gives due.
     */
    private boolean isSplashAdDue() {
        boolean isAdDue = false;
        try {
            long logTime = User.getInstance(this).getLastShowSplashAdTime();
            // The comparison is strict, so a gap exactly equal to the interval is not yet due.
            isAdDue = (System.currentTimeMillis() - logTime) > SplashConfig.getInstance().getSplashAdInterval(this);
            Logger.d("log time = " + (System.currentTimeMillis() - logTime) + "... interval = " + SplashConfig.getInstance().getSplashAdInterval(this), new Object[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isAdDue;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing both codes stops a pending delayed message from opening MainActivity after this
        // screen has been destroyed.
        if (navigationHandler != null) {
            navigationHandler.removeMessages(SHOW_AD);
            navigationHandler.removeMessages(SHOW_MAIN);
        }

        //清理Glide的缓存
        Glide.get(this).clearMemory();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed so the user cannot leave before navigation. Any pending message still
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
