package com.dralavia.videodownloaderforinstagram.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dralavia.videodownloaderforinstagram.MainActivity;

/**
 * No screen of its own: opens the main screen again, after a module switch, and closes.
 */
public class EmptyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
