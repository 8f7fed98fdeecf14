/*
 * Builds its screen through BaseActivity's getLayoutResId, initViews and initData overrides.
 * initData creates the ad manager only if none exists, shows it in the container and listens for
 * close or failure.
 */
package com.dralavia.videodownloaderforinstagram.activity;

import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.cc.promote.PromoteAdManager;
import com.dralavia.videodownloaderforinstagram.MainTabActivity;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.ads.FunnyAdManager;
import com.dralavia.videodownloaderforinstagram.base.BaseActivity;
import com.dralavia.videodownloaderforinstagram.download.GaTracker;
import com.dralavia.videodownloaderforinstagram.download.MediaTools;

/**
 * Hosts the FunnyAdManager ad. It finishes when the card is used or fails to show, or back is
 * pressed; a shown card changes nothing.
 */
public class FunnyAdActivity extends BaseActivity {
    private FrameLayout adContainer;
    /**
     * Destroyed and set to null in onDestroy or on back, whichever runs first, so destroy is never
     * called twice.
     */
    private FunnyAdManager funnyAdView;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_funny_ad;
    }

    @Override
    public void initViews() {
        adContainer = (FrameLayout) findViewById(R.id.ly_funny_ad);
    }

    @Override
    public void initData() {
        try {
            MediaTools.setFullScreen(this, false);
            if (funnyAdView == null) {
                funnyAdView = new FunnyAdManager(MainTabActivity.resolveActivity(this));
            }
            funnyAdView.showIn(adContainer);
            // The listener is attached through the manager's adLoader field after showIn has been
            // called.
            funnyAdView.adLoader.setAdStateListener(new PromoteAdManager.AdStateListener() {
                @Override
                public void onAdClosed() {
                    FunnyAdActivity.this.finish();
                }

                @Override
                public void onAdShown() {
                }

                @Override
                public void onAdFailed() {
                    FunnyAdActivity.this.finish();
                }
            });
        } catch (Exception e) {
            // Failures are printed and reported through GaTracker. The screen stays open with an
            // empty container.
            e.printStackTrace();
            GaTracker.sendException(FunnyAdActivity.this, "BasePreActivity/showFunnyAd", e, false);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (funnyAdView != null) {
            funnyAdView.destroy();
            funnyAdView = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back destroys the ad before finishing, so onDestroy then finds the field null and
            // skips a second destroy.
            if (funnyAdView != null) {
                MediaTools.setFullScreen(this, true);
                funnyAdView.destroy();
                funnyAdView = null;
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
