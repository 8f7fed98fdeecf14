/*
 * Shows one media item from the inherited fileInfo in a zoomable view, with Glide doing the
 * loading. A local file at the stored path wins; when that file is gone, a remote link is picked
 * by file type. When the screen is destroyed, Glide's memory cache is cleared.
 */
package com.dralavia.videodownloaderforinstagram.activity;

import com.bumptech.glide.Glide;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.base.BasePreActivity;
import com.dralavia.videodownloaderforinstagram.common.ZoomImageView;
import com.dralavia.videodownloaderforinstagram.download.GaTracker;

import java.io.File;

public class ImagePreActivity extends BasePreActivity {
    private ZoomImageView zoomView;

    @Override
    public String getPageName() {
        return "图片详情页面";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_image_pre;
    }

    @Override
    public void initViews() {
        zoomView = (ZoomImageView) findViewById(R.id.iv_zoom);
    }

    @Override
    public void initData() {
        // super.initData runs first because fileInfo is read right after it and is not assigned
        // anywhere in this class.
        super.initData();
        if (fileInfo != null) {
            File file = new File(fileInfo.getFilePath());
            if (file.exists()) {
                Glide.with(this).load(fileInfo.getFilePath()).into(zoomView);
            } else {
                // Only types 0 and 3 have a remote fallback; any other type whose local file is
                // missing leaves the view empty.
                switch (fileInfo.getFileType()) {
                    case 0:
                        Glide.with(this).load(fileInfo.getImageLink()).into(zoomView);
                        break;
                    case 3:
                        Glide.with(this).load(fileInfo.getDownloadLink()).into(zoomView);
                        break;
                }
            }
            GaTracker.trackEvent(this,"ImagePreActivity","查看图片","");
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        zoomView = null;
        Glide.get(this).clearMemory();
        System.gc();
    }
}
