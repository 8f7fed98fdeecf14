/*
 * Shows the file of fileInfo in a VideoView with playback controls, starts it at once, and sends
 * one analytics event when it does.
 */
package com.dralavia.videodownloaderforinstagram.activity;

import android.widget.MediaController;
import android.widget.VideoView;

import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.base.BasePreActivity;
import com.dralavia.videodownloaderforinstagram.download.GaTracker;

/**
 * Plays a downloaded video, with the preview screens' menu.
 */
public class VideoPreActivity extends BasePreActivity {
    private VideoView videoView;

    @Override
    public String getPageName() {
        return "视频详情页面";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_video_pre;
    }

    @Override
    public void initViews() {
        videoView = (VideoView) findViewById(R.id.video_view);
    }

    @Override
    public void initData() {
        // The base setup runs first; fileInfo is read only after it.
        super.initData();
        // Without a fileInfo the view stays empty and no event is sent.
        if (fileInfo != null) {
            videoView.setMediaController(new MediaController(this));
            videoView.setVideoPath(fileInfo.getFilePath());
            videoView.start();
            GaTracker.trackEvent(this, "VideoPreActivity", "查看视频", "");
        }
    }
}
