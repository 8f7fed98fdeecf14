/*
 * Shows a promotional image on a dialog-style screen. Tapping the image logs an event, opens a
 * store listing through StoreLauncher and closes the screen. Tapping close logs an event and
 * closes. The views are looked up and wired in onCreate after super.onCreate, so initViews and
 * initData have nothing to do.
 */
package com.dralavia.videodownloaderforinstagram.activity;

import android.os.Bundle;
import android.view.View;

import com.bumptech.glide.Glide;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.base.BaseActivity;
import com.dralavia.videodownloaderforinstagram.download.GaTracker;
import com.dralavia.videodownloaderforinstagram.download.StoreLauncher;
import com.dralavia.videodownloaderforinstagram.myview.MyImageView;

public class PromoInshotActivity extends BaseActivity implements View.OnClickListener{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyImageView imageView = (MyImageView) findViewById(R.id.promo_inshot);
        imageView.setOnClickListener(this);

        // dontAnimate draws the image at once instead of with Glide's default fade-in.
        Glide.with(this).load(R.drawable.promo_inshot).dontAnimate().into(imageView);

        findViewById(R.id.close).setOnClickListener(this);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.promo_inshot_dialog;
    }

    @Override
    public void initViews() {

    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.promo_inshot:
                GaTracker.trackEvent(this, "inshot推广对话框","点击推广","");
                // The store listing address is handed unchanged to StoreLauncher, which opens it.
                String url = "https://play.google.com/store/apps/details?id=com.camerasideas.instashot";
                StoreLauncher.getInstance().openStore(this, url);
                finish();
                break;
            case R.id.close:
                GaTracker.trackEvent(this, "inshot推广对话框","点击关闭","");
                finish();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears Glide's memory cache so the promo bitmap is not kept after the screen closes.
        Glide.get(this).clearMemory();
    }
}
