/*
 * Takes a plain-text share, cuts out the first https link and checks it with MediaTools. If it
 * passes, the link is copied to the clipboard and MainActivity opens with it as the "share_url"
 * extra. Either way the result is logged. The activity has no UI and finishes in onCreate.
 */
package com.dralavia.videodownloaderforinstagram.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dralavia.videodownloaderforinstagram.MainActivity;
import com.dralavia.videodownloaderforinstagram.download.GaTracker;
import com.dralavia.videodownloaderforinstagram.download.MediaTools;
import com.dralavia.videodownloaderforinstagram.event.FloatWindowTouchEvent;
import com.dralavia.videodownloaderforinstagram.vo.User;

import org.greenrobot.eventbus.EventBus;

public class ShareJumpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleShareIntent();
        // The screen is invisible, so it closes whatever the share held.
        finish();
    }

    private void handleShareIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            final String action = intent.getAction();
            // Only a text/plain ACTION_SEND is handled; any other intent falls through to finish.
            if (TextUtils.equals(Intent.ACTION_SEND, action) && TextUtils.equals("text/plain", intent.getType())) {
                String url = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (!TextUtils.isEmpty(url)) {
                    try {
                        url = url.substring(url.indexOf("https://"), url.length());
                        // the link ends where the shared text goes on after it
                        url = url.split("\\s")[0];

                        GaTracker.trackEvent(this, "ShareJumpActivity","通过分享解析url","");
                        if (MediaTools.isInstagramUrl(url)) {

                            GaTracker.trackEvent(this, "ShareJumpActivity","right","");

                            // The two checks exclude each other. When the app is not running, a
                            // stored module 1 is reset to 0 and saved. When it is running, a
                            // FloatWindowTouchEvent is posted instead and the module is left
                            // unchanged.
                            if (!MainActivity.isAppRunning && User.getInstance(this).getCurrentModule() == 1) {
                                User.getInstance(this).setCurrentModule(0);
                                User.getInstance(this).save(this);
                            }
                            if (MainActivity.isAppRunning && User.getInstance(this).getCurrentModule() == 1) {
                                EventBus.getDefault().post(new FloatWindowTouchEvent());
                            }
                            // The link is copied under the clipboard label "instaget-share" before
                            // MainActivity starts.
                            MediaTools.copyToClipboard(this, "instaget-share", url);
                            Intent intent2 = new Intent(this, MainActivity.class);
                            intent2.putExtra("share_url", url);
                            startActivity(intent2);
                        } else {
                            GaTracker.trackEvent(this, "ShareJumpActivity","error","");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        GaTracker.sendException(this, "ShareJumpActivity-解析分享URL失败", e, false);
                    }
                }
            }
        }
    }
}
