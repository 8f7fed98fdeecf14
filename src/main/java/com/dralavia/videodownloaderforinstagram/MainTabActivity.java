/*
 * Serves as a launch entry that forwards a normal start to MainActivity or SplashActivity, chosen
 * by AdConfigUtils.isFacebookApp, and then finishes itself in every case. Each onCreate stores the
 * new instance in a static field. resolveActivity lets other screens use that stored activity in
 * place of their own. When none exists yet, it relaunches this class with a "restart" flag, and
 * onCreate takes that flag as a request to open nothing.
 */
package com.dralavia.videodownloaderforinstagram;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.orhanobut.logger.Logger;
import com.dralavia.videodownloaderforinstagram.config.AdConfigUtils;

public class MainTabActivity extends AppCompatActivity {

    /**
     * Set by each onCreate and read only by resolveActivity.
     */
    private static MainTabActivity instance = null;

    /**
     * Returns the stored instance when there is one. Otherwise it starts this activity with the
     * restart flag and returns the caller's own activity, so a non-null argument never gives a
     * null result.
     */
    public static Activity resolveActivity(Activity activity) {
        if (instance == null) {
            restartActivity(activity);
        } else {
            activity = instance;
        }
        return activity;
    }

    private static void restartActivity(Context context) {
        Intent intent = new Intent();
        intent.putExtra("restart", true);
        // The component is built from the application context, but the start still goes through
        // the given context.
        intent.setComponent(new ComponentName(context.getApplicationContext(), MainTabActivity.class));
        context.startActivity(intent);
        Logger.d("restart activity", new Object[0]);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        Intent i = getIntent();
        // A missing intent counts as a normal launch. Only the restart flag set by restartActivity
        // skips navigation.
        if (i == null || !i.getBooleanExtra("restart", false)) {
            if (AdConfigUtils.isFacebookApp(this)) {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, SplashActivity.class);
                startActivity(intent);
            }
        }
        finish();
    }
}
