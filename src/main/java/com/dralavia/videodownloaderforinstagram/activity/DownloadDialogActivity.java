/*
 * Shows one download's progress as a dialog-style screen. initData reads the FileInfo from the
 * "fileInfo" extra and subscribes to EventBus. Each DownloadProgressEvent whose file name matches
 * the file path updates the percent, speed and size. An error event closes the screen, and a
 * completed event turns the hide button into an open-file button. That button label then acts as
 * the completed flag that onClick reads for cancel and hide.
 */
package com.dralavia.videodownloaderforinstagram.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.dralavia.videodownloaderforinstagram.MainActivity;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.base.BaseActivity;
import com.dralavia.videodownloaderforinstagram.download.ActivityUtils;
import com.dralavia.videodownloaderforinstagram.download.GaTracker;
import com.dralavia.videodownloaderforinstagram.event.DownloadProgressEvent;
import com.dralavia.videodownloaderforinstagram.event.MainTabEvent;
import com.dralavia.videodownloaderforinstagram.vo.FileInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadDialogActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView;
    private TextView nameView;
    private LinearLayout progressLayout;
    private TextView sizeView;
    private TextView progressView;
    private ProgressBar progressBar;
    private TextView speedView;
    private TextView hideView;

    /**
     * Null until initData runs. A missing extra finishes the activity before it subscribes to any
     * events.
     */
    private FileInfo fileInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.download_dialog;
    }


    @Override
    public void initViews() {
        titleView = (TextView) findViewById(R.id.title);
        ImageView adCoffer = (ImageView) findViewById(R.id.ad_coffer);
        nameView = (TextView) findViewById(R.id.name);
        progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
        sizeView = (TextView) findViewById(R.id.size);
        progressView = (TextView) findViewById(R.id.progress);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        speedView = (TextView) findViewById(R.id.speed);
        hideView = (TextView) findViewById(R.id.hide);

        Glide.with(this).load(R.drawable.ad_coffee).into(adCoffer);
        adCoffer.setOnClickListener(this);
        findViewById(R.id.open_folder_layout).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        hideView.setOnClickListener(this);
    }

    @Override
    public void initData() {
        fileInfo = (FileInfo) getIntent().getSerializableExtra("fileInfo");

        if (fileInfo == null) {
            finish();
        } else {
            // The guard keeps a repeated initData from registering twice, which EventBus rejects
            // with an exception.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            nameView.setText(fileInfo.getFileName());
            // The "?" placeholders stay until the first matching event arrives.
            sizeView.setText("?");
            progressView.setText("?");
            progressBar.setProgress(0);
            speedView.setText("?");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.open_folder_layout:
                GaTracker.trackEvent(this, "intent page dialog", "touch open", "");
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("from", "intent_dialog");
                // SINGLE_TOP reuses MainActivity if it is already on top instead of stacking
                // another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                EventBus.getDefault().post(new MainTabEvent(1));
                finish();
                break;
            case R.id.cancel:
                GaTracker.trackEvent(this, "intent page dialog", "touch cancel", "");
                // The hide label means the download has not completed. Only then is the download
                // of this link and path paused. After completion, cancel just closes.
                if (hideView.getText().equals(getString(R.string.hide))) {
                    // The id is derived from link and path, so it matches a task created from the
                    // same pair.
                    FileDownloader.getImpl().pause(FileDownloadUtils.generateId(fileInfo.getDownloadLink(), fileInfo.getFilePath()));
                }
                finish();
                break;
            case R.id.hide:
                // Before completion, this button only closes the dialog and the download
                // continues. After completion, it opens the file.
                if (hideView.getText().equals(getString(R.string.hide))) {
                    GaTracker.trackEvent(this, "intent page dialog", "touch hide", "");
                } else {
                    ActivityUtils.openFile(this, fileInfo);
                    GaTracker.trackEvent(this, "intent page dialog", "touch open file", "");
                }
                finish();
                break;

            case R.id.ad_coffer:
                GaTracker.trackEvent(this, "intent page dialog", "touch ad coffee", "");
                startActivity(new Intent(this, FunnyAdActivity.class));
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        Glide.get(this).clearMemory();
    }


    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DownloadProgressEvent event) {
        String fileName = event.fileName;
        // Events for other downloads are dropped by matching event.fileName against the file path.
        // The progressView check guards against events that arrive before initViews.
        if (!TextUtils.isEmpty(fileName) && progressView != null && fileName.equals(fileInfo.getFilePath())) {
            int progressCount = 0;
            // The percent stays 0 while the total or the received count is unknown. Multiplying by
            // 100.0 makes the math floating point, so large byte counts cannot overflow int.
            // Example: 2500000 of 10000000 bytes gives 25.
            if (event.totalBytes > 0 && event.soFarBytes > 0) {
                progressCount = (int) (100.0 * event.soFarBytes / event.totalBytes);
            }
            progressView.setText(progressCount + "%");
            progressBar.setProgress(progressCount);
            // Speed is shown as a formatted size with "/S" added.
            speedView.setText(Formatter.formatFileSize(this, event.speed) + "/S");

            //按下载状态更新界面
            switch (event.status) {
                // On error the dialog just closes and the progress is dropped.
                case FileDownloadStatus.error:
                    finish();
                    break;
                case FileDownloadStatus.pending:
                case FileDownloadStatus.connected:
                case FileDownloadStatus.retry:
                case FileDownloadStatus.started:
                    // The size appears once the total is known; until then it keeps "?".
                    sizeView.setText(event.totalBytes > 0 ? Formatter.formatFileSize(this, event.totalBytes) : "?");
                    break;
                // Changes the title and button and hides the progress row. The new label is what
                // cancel and hide test later.
                case FileDownloadStatus.completed:
                    titleView.setText(getString(R.string.download_successfully));
                    hideView.setText(getString(R.string.open_file));
                    progressLayout.setVisibility(View.GONE);
                    break;
            }
        }
    }
}
