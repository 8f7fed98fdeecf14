/*
 * Base activity that applies the saved language, registers on the default EventBus, builds its
 * screen from subclass hooks and may show an interstitial ad when a download completes while it is
 * in front or when the app returns from background. onCreate calls getLayoutResId, initViews and
 * initData in that order, so views exist before data setup runs. The active flag is set at the end
 * of onCreate and in onResume and cleared in onPause, and it gates the download-completed ad.
 */
package com.dralavia.videodownloaderforinstagram.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.orhanobut.logger.Logger;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.dralavia.videodownloaderforinstagram.ads.FullAdManager;
import com.dralavia.videodownloaderforinstagram.ads.FullCardAdManager;
import com.dralavia.videodownloaderforinstagram.event.DownloadProgressEvent;
import com.dralavia.videodownloaderforinstagram.download.ActivityUtils;
import com.dralavia.videodownloaderforinstagram.download.AdConfig;
import com.dralavia.videodownloaderforinstagram.download.GaTracker;
import com.dralavia.videodownloaderforinstagram.download.LanguagePreferences;
import com.dralavia.videodownloaderforinstagram.download.LanguageUtil;
import com.dralavia.videodownloaderforinstagram.vo.User;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * True from the end of onCreate or from onResume until onPause, so download-completion events
     * only lead to an ad while this screen is in front.
     */
    private boolean active;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Index -1 is the default when no language was stored; it is applied before
        // setContentView, ahead of any view inflation.
        int index = LanguagePreferences.getLanguageIndex(this, "langage_index", -1);
        LanguageUtil.setLanguage(this, index);

        try {
            // Records the simple class name of the screen being created in the shared app status;
            // failures are only printed so creation continues.
            com.dralavia.videodownloaderforinstagram.common.AppStatus.getInstance().currentActivityName = this.getClass().getSimpleName();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Guarded because EventBus throws when the same subscriber registers twice, and subclasses
        // may register as well.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        setContentView(getLayoutResId());
        initViews();
        initData();
        active = true;
    }

    public abstract int getLayoutResId();

    public abstract void initViews();

    public abstract void initData();

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // The analytics screen name is the concrete subclass name; both Exception and Error
            // are caught so a tracking failure does not stop onStart.
            GaTracker.sendScreen(this, this.getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        active = true;
        // The stored language is read again on every resume, so a value saved while this screen
        // was in background is applied here.
        int index = LanguagePreferences.getLanguageIndex(this, "langage_index", -1);
        LanguageUtil.setLanguage(this, index);
        super.onResume();
        // Source 3 marks a return from background; the ad is only tried if at least one download
        // finished since the counter was last reset.
        if (ActivityUtils.isBackFromBackground(this)) {
            Logger.d("back from background", new Object[0]);
            if (User.getInstance(this).getDownloadFinishedNumber() > 0) {
                showInterstitial(3);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DownloadProgressEvent event) {
        // Source 2 marks a completed download; completions that arrive while the screen is paused
        // are ignored.
        if (active && event.status == FileDownloadStatus.completed) {
            showInterstitial(2);
        }
    }

    /**
     * AdConfig picks which ad manager to use. The finished-download counter is reset and saved
     * only when that manager reports an ad was shown, so a failed show keeps the count for the
     * next attempt.
     */
    private void showInterstitial(int source) {
        if (AdConfig.shouldShowReallyAd(this)) {
            if (FullAdManager.getInstance().showAd(this, source)) {
                User.getInstance(this).setDownloadFinishedNumber(0);
                User.getInstance(this).save(this);
            }
        } else {
            if (FullCardAdManager.getInstance().showFullCardAd(this, source)) {
                User.getInstance(this).setDownloadFinishedNumber(0);
                User.getInstance(this).save(this);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
        // Records the pause with ActivityUtils, the same helper onResume asks about a return from
        // background.
        ActivityUtils.recordPause(this);
    }

    @Override
    protected void onDestroy() {
        try {
            // Failures while unregistering or destroying are sent to analytics as non-fatal and
            // printed.
            EventBus.getDefault().unregister(this);
            super.onDestroy();
        } catch (Exception e) {
            GaTracker.sendException(this, "BaseActivity/onDestroy", e, false);
            e.printStackTrace();
        }
    }
}
