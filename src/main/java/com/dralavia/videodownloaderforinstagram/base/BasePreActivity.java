/*
 * Base for screens that preview one downloaded file, passed in the intent as the serializable
 * extra "fileInfo". initData sets up a black toolbar with an up button, reads the file, and closes
 * the screen when the extra is missing. The options menu then acts on that file: edit, repost,
 * share, copy title or hashtags, delete, or open an ad wall. An animated menu icon is started and
 * stopped through the UI handler in step with resume and pause, and the menu is rebuilt each time
 * the overflow panel closes after being opened. Any FinishActivityEvent closes the screen.
 */
package com.dralavia.videodownloaderforinstagram.base;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import cc.promote.mobvista.MobvistaHelper;

import com.dralavia.videodownloaderforinstagram.MainTabActivity;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.activity.FunnyAdActivity;
import com.dralavia.videodownloaderforinstagram.event.FinishActivityEvent;
import com.dralavia.videodownloaderforinstagram.download.ActivityUtils;
import com.dralavia.videodownloaderforinstagram.download.AdConfig;
import com.dralavia.videodownloaderforinstagram.download.AdManager;
import com.dralavia.videodownloaderforinstagram.download.GaTracker;
import com.dralavia.videodownloaderforinstagram.download.MediaTools;
import com.dralavia.videodownloaderforinstagram.vo.FileInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BasePreActivity extends BaseActivity {

    /**
     * Created together with the activity on the main thread, so posted runnables run on the main
     * thread after the current lifecycle callback returns.
     */
    public UiHandler handler = new UiHandler();
    /**
     * Set in initData and read by the menu setup and by every file action.
     */
    public FileInfo fileInfo;

    /**
     * Animated icon of the ad-wall menu item; null until onCreateOptionsMenu finds that item.
     */
    private AnimationDrawable iconAnimation;

    @Override
    public void initData() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.black));

        // A missing extra is tracked under this page's name and requests finish.
        fileInfo = (FileInfo) getIntent().getSerializableExtra("fileInfo");
        if (fileInfo == null) {
            GaTracker.trackEvent(this, "查看预览参数为null", getPageName(), null);
            finish();
        }
        // BaseActivity.onCreate normally registers this object already, so the guard avoids the
        // exception EventBus throws on a second register.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows an ad on every resume of a preview screen, using the activity that resolveActivity
        // returns for this one.
        AdConfig.showMobvistaAd(MainTabActivity.resolveActivity(this));
        if (handler != null) {
            // Posting defers the start until after the resume callback; the isRunning check avoids
            // restarting an animation that is already playing.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (iconAnimation != null && !iconAnimation.isRunning()) {
                        iconAnimation.start();
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) {
            // Stops the icon animation once pause has returned; the isRunning check makes this do
            // nothing when it is already stopped.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (iconAnimation != null && iconAnimation.isRunning()) {
                        iconAnimation.stop();
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Runs after BaseActivity.onDestroy, which also unregisters; any exception here is
            // only printed.
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_preview, menu);
        MenuItem myItem = menu.findItem(R.id.action_appwall);
        if (myItem != null) {
            // The menu resource must give this item an AnimationDrawable icon, or the cast throws
            // ClassCastException.
            iconAnimation = (AnimationDrawable) myItem.getIcon();
            // Loops the frames rather than playing them once; the first start comes 500 ms after
            // the menu is built.
            iconAnimation.setOneShot(false);
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (iconAnimation != null) {
                            iconAnimation.start();
                        }
                    }
                }, 500);
            }
        }

        // Copy items are hidden when there is nothing to copy; each rebuild after the overflow
        // closes checks this again.
        if (TextUtils.isEmpty(fileInfo.getTitle())) {
            menu.findItem(R.id.action_copy_all).setVisible(false);
        }
        if (TextUtils.isEmpty(fileInfo.getHashTag())) {
            menu.findItem(R.id.action_copy_tags).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // After each case breaks, the item is still passed to the superclass handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_appwall:
                GaTracker.trackEvent(this, getPageName(), "灯塔按钮", "");
                // AdConfig decides between opening the Mobvista wall directly and starting the
                // in-app FunnyAdActivity; markExternalLaunch is called only after the wall opens
                // without throwing.
                if (AdConfig.shouldShowFunny(this)) {
                    try {
                        AdManager.initMobvista(this, getPackageName());
                        MobvistaHelper.open(MainTabActivity.resolveActivity(this));
                        ActivityUtils.markExternalLaunch();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    startActivity(new Intent(this, FunnyAdActivity.class));
                }
                break;
            case R.id.action_edit:
                // File types 1 and 2 both pass true as the flag; any other type passes false.
                MediaTools.editByInshot(this, fileInfo.getFilePath(), fileInfo.getFileType() == 1 || fileInfo.getFileType() == 2);
                break;
            case R.id.action_repost:
                MediaTools.shareToInstagram(this, fileInfo.getFilePath(), fileInfo.getFileType() == 1 || fileInfo.getFileType() == 2, fileInfo.getTitle());
                GaTracker.trackEvent(this, getPageName(), "转发按钮", "");
                break;
            case R.id.action_share:
                MediaTools.shareFile(this, fileInfo);
                GaTracker.trackEvent(this, getPageName(), "分享按钮", "");
                break;
            case R.id.action_copy_tags:
                if (TextUtils.isEmpty(fileInfo.getHashTag())) {
                    Toast.makeText(this, getString(R.string.toast_no_hashtags), Toast.LENGTH_SHORT).show();
                } else {
                    // The copied text is built by ActivityUtils from the download link, title and
                    // hashtags together, not from the raw hashtag field alone.
                    MediaTools.copyToClipboard(this, "hashtags", ActivityUtils.buildHashtagText(this, fileInfo.getDownloadLink(), fileInfo.getTitle(), fileInfo.getHashTag()));
                    Toast.makeText(this, getString(R.string.toast_has_copy_hashtags), Toast.LENGTH_SHORT).show();
                }
                GaTracker.trackEvent(this, getPageName(), "copytags按钮", "");
                break;
            case R.id.action_copy_all:
                // Copies only the title; when it is empty no toast is shown, but the click is
                // still tracked.
                if (!TextUtils.isEmpty(fileInfo.getTitle())) {
                    MediaTools.copyToClipboard(this, "title", fileInfo.getTitle());
                    Toast.makeText(this, getString(R.string.toast_has_copy_content), Toast.LENGTH_SHORT).show();
                }
                GaTracker.trackEvent(this, getPageName(), "copyall按钮", "");
                break;
            case R.id.action_delete:
                GaTracker.trackEvent(this, getPageName(), "删除按钮", "");
                // Removes the file through ActivityUtils, then closes the preview.
                ActivityUtils.removeFile(this, fileInfo);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        super.onPanelClosed(featureId, menu);
        // Rebuild the menu once the overflow panel closes after having been opened
        if (featureId == AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR) {
            // The rebuild only happens for a panel that onMenuOpened marked as opened.
            if (menu != null && menuOpened) {
                invalidateOptionsMenu();
                menuOpened = false;
            }
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        menuOpened = true;
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * True from onMenuOpened until the next action-bar panel close triggers a rebuild.
     */
    private boolean menuOpened;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FinishActivityEvent event) {
        finish();
    }


    /**
     * Plain Handler subclass with no added behavior.
     */
    public static class UiHandler extends Handler {
    }

    /**
     * Page name used as the category or label of this screen's analytics events.
     */
    public abstract String getPageName();
}
