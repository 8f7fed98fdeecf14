/*
 * Hosts the cached card ad from FullCardAdManager in a frame layout, shown through the activity
 * from MainTabActivity.resolveActivity. The screen finishes as soon as it is paused, and a
 * CloseAdEvent also finishes it. Before finishing on pause, it pauses the ad, records the pause
 * and preloads the next card.
 */
package com.dralavia.videodownloaderforinstagram.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.dralavia.videodownloaderforinstagram.MainTabActivity;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.ads.FullCardAdManager;
import com.dralavia.videodownloaderforinstagram.download.ActivityUtils;
import com.dralavia.videodownloaderforinstagram.download.GaTracker;
import com.dralavia.videodownloaderforinstagram.event.CloseAdEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FullCardAdActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_funny_ad);
        // Screen tracking is best-effort: any exception or error is printed and the ad still
        // shows.
        try {
            GaTracker.sendScreen(this, getClass().getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        // The guard stops a second registration, which EventBus would reject.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        FrameLayout adContainer = (FrameLayout) findViewById(R.id.ly_funny_ad);
        FullCardAdManager.getInstance().showCachedAd(MainTabActivity.resolveActivity(this), adContainer);
    }

    @Override
    public void onResume() {
        super.onResume();
        FullCardAdManager.getInstance().resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        FullCardAdManager.getInstance().pause();
        ActivityUtils.recordPause(this);
        FullCardAdManager.getInstance().preloadNext(MainTabActivity.resolveActivity(this));
        // Finishing on pause means the screen never comes back from the background. The next card
        // is preloaded just before, so a later request has one cached.
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        Glide.get(this).clearMemory();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CloseAdEvent event) {
        finish();
    }
}
