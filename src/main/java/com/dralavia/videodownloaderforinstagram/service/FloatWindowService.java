/*
 * A background service that watches the system clipboard for copied Instagram links. When a link
 * not yet in the download history is copied while MainActivity is not resumed, it starts
 * FloatingService to show a floating button. Unless isRunning is set, it also starts a PageFetcher
 * download and may reset the user's current module to 0. A link already in the history produces a
 * toast instead. The listener is added in onCreate and removed in onDestroy, which then starts the
 * service again.
 */
package com.dralavia.videodownloaderforinstagram.service;

import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.dralavia.videodownloaderforinstagram.MainActivity;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.db.HistoryManager;
import com.dralavia.videodownloaderforinstagram.event.FinishActivityEvent;
import com.dralavia.videodownloaderforinstagram.download.PageFetcher;
import com.dralavia.videodownloaderforinstagram.download.GaTracker;
import com.dralavia.videodownloaderforinstagram.download.CrashLogUtil;
import com.dralavia.videodownloaderforinstagram.download.MediaTools;
import com.dralavia.videodownloaderforinstagram.vo.User;

import org.greenrobot.eventbus.EventBus;

public class FloatWindowService
        extends Service {
    private ClipboardManager clipboardManager;
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;
    /**
     * A shared static flag. When it is true, the listener ignores copies while MainActivity is
     * resumed, and it never starts a background download.
     */
    public static boolean isRunning = false;

    public void onCreate() {
        super.onCreate();
        CrashLogUtil.writeLog(this, "service oncreate");
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public void onPrimaryClipChanged() {
                if (isRunning && MainActivity.isResumed) {
                    return;
                }
                // ignore text the app put on the clipboard itself
                if (TextUtils.equals(MediaTools.getClipboardLabel(FloatWindowService.this), "instaget-share")) {
                    return;
                }
                GaTracker.trackEvent(FloatWindowService.this, "后台服务", "监听到复制操作", "");
                CrashLogUtil.writeLog(FloatWindowService.this, "监听到复制操作");
                String url = MediaTools.getClipboardText(FloatWindowService.this, clipboardManager);
                if (MediaTools.isInstagramUrl(url)) {
                    if (!HistoryManager.getInstance().hasUrl(FloatWindowService.this, url)) {
                        // The floating button is offered only while the main screen is not in
                        // front, and FloatingService shows it as soon as it is created.
                        if (!MainActivity.isResumed) {
                            Intent addFloatIntent = new Intent(FloatWindowService.this, FloatingService.class);
                            startService(addFloatIntent);
                            GaTracker.trackEvent(FloatWindowService.this, "后台服务", "监听到复制url并显示悬浮按钮", "");
                        }

                        if (!isRunning) {
                            GaTracker.trackEvent(FloatWindowService.this, "后台服务", "service监听剪切板准备解析", "");
                            PageFetcher pageFetcher = new PageFetcher();
                            pageFetcher.startDownload(FloatWindowService.this, url);
                            // There are two resets of module 1 to 0. If the app isn't running, the
                            // reset is just saved; if the app runs in the background, a
                            // FinishActivityEvent is also posted. The checks run in sequence, so
                            // after the first reset the second check, module == 1, no longer
                            // holds.
                            if (!MainActivity.isAppRunning && User.getInstance(FloatWindowService.this).getCurrentModule() == 1) {
                                User.getInstance(FloatWindowService.this).setCurrentModule(0);
                                User.getInstance(FloatWindowService.this).save(FloatWindowService.this);
                            }
                            if (User.getInstance(FloatWindowService.this).getCurrentModule() == 1
                                    && !MainActivity.isResumed && MainActivity.isAppRunning) {
                                User.getInstance(FloatWindowService.this).setCurrentModule(0);
                                User.getInstance(FloatWindowService.this).save(FloatWindowService.this);
                                EventBus.getDefault().post(new FinishActivityEvent());
                            }
                        }
                    } else if (!MainActivity.isResumed) {
                        Toast.makeText(FloatWindowService.this, getString(R.string.lib_have_download), Toast.LENGTH_LONG).show();
                        GaTracker.trackEvent(FloatWindowService.this, "后台服务", "url已存在历史记录中，不显示悬浮按钮", "");
                        CrashLogUtil.writeLog(FloatWindowService.this, "url已存在历史记录中，不显示悬浮按钮");
                    }
                }
            }
        };
        clipboardManager.addPrimaryClipChangedListener(clipListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which keeps the
        // clipboard listener alive.
        return START_STICKY;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDestroy() {
        super.onDestroy();
        if (clipboardManager != null && clipListener != null) {
            clipboardManager.removePrimaryClipChangedListener(clipListener);
        }
        // Starts a new instance right away, so clipboard watching resumes after this one is
        // destroyed.
        Intent sevice = new Intent(this, FloatWindowService.class);
        this.startService(sevice);
    }
}
