/*
 * Runs file downloads through the FileDownloader library and turns each task's lifecycle into
 * notifications, events and bookkeeping. start builds and queues a task and attaches the single
 * static DownloadNotificationManager; the library calls that listener, which first lets its base
 * class refresh the notification and then forwards to the matching onX handler here. Every handler
 * posts a DownloadProgressEvent on the default EventBus; connected adds the task to
 * ImageCacheManager under its path, and paused, completed and the last error remove it and release
 * the cache. Completed, paused and error also cancel the system notification by task id, and
 * completion records success through saveFinished, which clears the path from UnfinishedDownloads.
 */
package com.dralavia.videodownloaderforinstagram.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;

import com.dralavia.videodownloaderforinstagram.MainActivity;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.event.DownloadProgressEvent;
import com.dralavia.videodownloaderforinstagram.vo.User;
import com.liulishuo.filedownloader.model.FileDownloadStatus;

/**
 * Lazily created singleton; the instance, the listener and the notification manager are static, so
 * all tasks in the process share one listener and one progress throttle.
 */
public class DownloadManager {
    private static DownloadManager instance;
    private static DownloadNotificationManager notificationManager;
    /**
     * Once start has run this is the same object as notificationManager; both the task and the
     * queue start receive it.
     */
    private static com.liulishuo.filedownloader.FileDownloadListener listener;
    private void onIntervalTick(long count, long delay) {
    }
    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * Only URLs containing the host below get an extra Referer value before the task is built
     * further. The shared listener is attached to this task and also passed to
     * FileDownloader.start. After that the image cache and unfinished-download resume run on every
     * call.
     */
    public void start(String requestUrl, String path, int index, boolean autoDelay) {
        // Binds the FileDownloader service only when it is not yet connected; calls made while it
        // is already bound go straight to building the task.
        if (!com.liulishuo.filedownloader.FileDownloader.getImpl().isServiceConnected()) {
            com.liulishuo.filedownloader.FileDownloader.getImpl().bindService();
        }
        // The tag is the index as a decimal string, e.g. index 3 gives "3"; onError and
        // saveFinished read it back with getTag().toString() for AdManager logging. Two automatic
        // retries are allowed, the same number onError compares getRetryingTimes() against.
        com.liulishuo.filedownloader.BaseDownloadTask task = com.liulishuo.filedownloader.FileDownloader.getImpl().create(requestUrl)
            .setPath(path)
            .setTag(index + "")
            .setAutoRetryTimes(2);
        if(requestUrl.contains("abmp3songs.in")){
            task.addHeader("Referer", "http://www.sabsongs.net");
        }
        // enqueue only places the task in the queue; the queue is run by FileDownloader.start
        // below, with the same listener.
        task.asInQueueTask().enqueue();
        // getNotificationManager() returns the existing instance after the first call, so repeated
        // starts never create a second listener.
        listener = getNotificationManager();
        task.setListener(listener);
        // false runs the queued tasks in parallel rather than one after another.
        com.liulishuo.filedownloader.FileDownloader.getImpl().start(listener, false);
        ImageCacheManager.getInstance().register(com.liulishuo.filedownloader.util.FileDownloadHelper.getAppContext());
        UnfinishedDownloads.getInstance().resumeAll(com.liulishuo.filedownloader.util.FileDownloadHelper.getAppContext());
    }

    /**
     * Reached from the listener's pending callback after the base class has drawn the
     * notification; like the other simple handlers it only logs and posts an event.
     */
    private void onPending(final com.liulishuo.filedownloader.BaseDownloadTask task) {
        com.orhanobut.logger.Logger.d("pending");
        org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadProgressEvent(task));
    }

    private void onStarted(final com.liulishuo.filedownloader.BaseDownloadTask task) {
        com.orhanobut.logger.Logger.d("started");
        org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadProgressEvent(task));
    }

    /**
     * Registers the task in the image cache under task.getPath(). The paused, completed and error
     * handlers remove it under the same key.
     */
    private void onConnected(com.liulishuo.filedownloader.BaseDownloadTask task, boolean isContinue) {
        com.orhanobut.logger.Logger.d("connected , isContinue = " + isContinue);
        org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadProgressEvent(task));
        ImageCacheManager.getInstance().addTask(task.getPath(), task);
    }

    /**
     * Time of the last posted progress event, one value for every task; it starts at construction
     * time, so progress within 1.2 s of the manager being created is dropped too.
     */
    private long now = System.currentTimeMillis();

    /**
     * Because now is shared, all downloads share the 1200 ms window: if task A posts at t=0 and
     * task B reports at t=500, B's update is dropped, and the next report from any task at t=1200
     * or later gets through.
     */
    private void onProgress(final com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes) {
        // throttle progress events to one per 1.2 seconds
        if (System.currentTimeMillis() - now < 1200) {
            return;
        }
        now = System.currentTimeMillis();
        onIntervalTick(totalBytes, soFarBytes);
        org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadProgressEvent(task));
    }

    /**
     * Creates the notification listener on first use with a new FileDownloadNotificationHelper,
     * which the base listener uses as its pool of notification items.
     */
    private DownloadNotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = new DownloadNotificationManager(new com.liulishuo.filedownloader.notification.FileDownloadNotificationHelper<DownloadNotification>());
        }
        return notificationManager;
    }

    /**
     * Each override calls super first, so the library updates the notification item before this
     * manager's handler runs; completed, paused and error then cancel the system notification
     * outright.
     */
    private class DownloadNotificationManager extends com.liulishuo.filedownloader.notification.FileDownloadNotificationListener {

        public DownloadNotificationManager(com.liulishuo.filedownloader.notification.FileDownloadNotificationHelper pool) {
            super(pool);
        }

        /**
         * Makes the notification item for a task: its id is task.getId(), the id
         * cancelNotification later cancels, the second argument is the file name, and the first
         * text is the pending string, or empty when there is no app context.
         */
        @Override
        protected com.liulishuo.filedownloader.notification.BaseNotificationItem create(com.liulishuo.filedownloader.BaseDownloadTask task) {
            String initTitle = com.liulishuo.filedownloader.util.FileDownloadHelper.getAppContext() != null ? com.liulishuo.filedownloader.util.FileDownloadHelper.getAppContext().getString(R.string.pending) : "";
            return new DownloadNotification(task.getId(), task.getFilename(), initTitle);
        }

        @Override
        public void destroyNotification(com.liulishuo.filedownloader.BaseDownloadTask task) {
            super.destroyNotification(task);
            com.orhanobut.logger.Logger.d("destroy notification");
        }

        @Override
        protected void pending(com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes) {
            super.pending(task, soFarBytes, totalBytes);
            onPending(task);
        }

        @Override
        protected void started(com.liulishuo.filedownloader.BaseDownloadTask task) {
            super.started(task);
            onStarted(task);
        }

        @Override
        protected void connected(com.liulishuo.filedownloader.BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
            super.connected(task, etag, isContinue, soFarBytes, totalBytes);
            onConnected(task, isContinue);
        }

        @Override
        protected void progress(com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes) {
            super.progress(task, soFarBytes, totalBytes);
            onProgress(task, soFarBytes, totalBytes);
        }

        @Override
        protected void completed(com.liulishuo.filedownloader.BaseDownloadTask task) {
            super.completed(task);
            onCompleted(task);
            cancelNotification(task);
        }

        @Override
        protected void paused(com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes) {
            super.paused(task, soFarBytes, totalBytes);
            onPaused(task);
            cancelNotification(task);
        }

        @Override
        protected void error(com.liulishuo.filedownloader.BaseDownloadTask task, Throwable e) {
            super.error(task, e);
            onError(task, e);
            cancelNotification(task);
        }

        /**
         * Unlike the three callbacks above, warn leaves the notification in place.
         */
        @Override
        protected void warn(com.liulishuo.filedownloader.BaseDownloadTask task) {
            super.warn(task);
            onWarn(task);

        }

        /**
         * Only logs and posts; the retry itself is carried out by the library using the auto-retry
         * count set in start.
         */
        @Override
        protected void retry(com.liulishuo.filedownloader.BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {
            super.retry(task, ex, retryingTimes, soFarBytes);
            onRetry(task, retryingTimes);
        }
    }

    /**
     * Cancels by task.getId(), the same id passed to DownloadNotification when it is built. Does
     * nothing when the context is null.
     */
    private void cancelNotification(com.liulishuo.filedownloader.BaseDownloadTask task) {
        Context context = com.liulishuo.filedownloader.util.FileDownloadHelper.getAppContext();
        if (context != null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(task.getId());
        }
    }

    /**
     * Its builder is made once and reused for every show call, so only the text, ticker and
     * progress change between updates.
     */
    private class DownloadNotification extends com.liulishuo.filedownloader.notification.BaseNotificationItem {

        private NotificationCompat.Builder builder;
        private PendingIntent pendingIntent;

        private DownloadNotification(int id, String url, String initTitle) {
            super(id, url, initTitle);
            // Tapping opens MainActivity with the extra from=notification. Request code 0 with
            // FLAG_UPDATE_CURRENT means every download notification shares one PendingIntent,
            // whose extras are replaced by the latest one built.
            Intent intent = Intent.makeMainActivity(new ComponentName(com.liulishuo.filedownloader.util.FileDownloadHelper.getAppContext(), MainActivity.class));
            intent.putExtra("from", "notification");
            pendingIntent = PendingIntent.getActivity(com.liulishuo.filedownloader.util.FileDownloadHelper.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder = new NotificationCompat.Builder(com.liulishuo.filedownloader.util.FileDownloadHelper.getAppContext());
            // Ongoing keeps the notification from being swiped away; it goes away through
            // cancelNotification on completion, pause or error.
            builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentTitle(getTitle())
                .setContentText(initTitle)
                .setContentIntent(pendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setSmallIcon(R.drawable.ic_file_download_white_24dp);
            } else {
                builder.setSmallIcon(R.drawable.icon_notification);
            }
        }

        /**
         * Byte count and time of the previous progress update, used to work out speed between two
         * show calls; a time of 0 means no progress update yet, so the first one shows a speed of
         * 0.
         */
        private long lastSpeedTime = 0;
        private long lastSpeedBytes = 0;

        /**
         * Picks the content text from the status: warn and error show the error string,
         * INVALID_STATUS is shown as paused, and every status before bytes arrive as pending. With
         * no app context the text is left unchanged and status_str stays empty, but the progress
         * bar and notify still run.
         */
        @Override
        public void show(boolean isOver, int status, boolean sofarBytesSupport) {
            String status_str = "";
            long speed = 0;
            Context context = com.liulishuo.filedownloader.util.FileDownloadHelper.getAppContext();
            if (context != null) {
                switch (status) {
                    case FileDownloadStatus.warn:
                    case FileDownloadStatus.error: {
                        status_str = context.getString(R.string.error) + "";
                        builder.setContentText(status_str);
                        break;
                    }
                    case FileDownloadStatus.completed: {
                        status_str = context.getString(R.string.finished) + "";
                        builder.setContentText(status_str);
                        break;
                    }
                    case FileDownloadStatus.paused:
                    case FileDownloadStatus.INVALID_STATUS: {
                        status_str = context.getString(R.string.paused) + "";
                        builder.setContentText(status_str);
                        break;
                    }
                    case FileDownloadStatus.pending:
                    case FileDownloadStatus.connected:
                    case FileDownloadStatus.retry:
                    case FileDownloadStatus.started:
                    case FileDownloadStatus.toLaunchPool:
                    case FileDownloadStatus.toFileDownloadService: {
                        status_str = context.getString(R.string.pending) + "";
                        builder.setContentText(status_str);
                        break;
                    }
                    case FileDownloadStatus.progress:
                    case FileDownloadStatus.blockComplete: {
                        status_str = context.getString(R.string.downloading) + "";
                        // Example: 600,000 bytes more than last time after 1500 ms gives 400
                        // bytes/ms, so temp is 400,000 bytes per second. An interval of 0 ms keeps
                        // speed at 0 instead of dividing by zero.
                        if (lastSpeedTime != 0) {
                            long time = (System.currentTimeMillis() - lastSpeedTime);
                            if (time != 0) {
                                // bytes per millisecond, rounded
                                speed = (long) ((1.0 * (getSofar() - lastSpeedBytes) / time) + 0.5);
                            }
                        }
                        long temp = speed * 1000;
                        // The new baseline is stored even when speed is 0, so the next update
                        // measures only the bytes received since this one.
                        lastSpeedTime = System.currentTimeMillis();
                        lastSpeedBytes = getSofar();
                        String speedStr = Formatter.formatFileSize(context, temp) + "/S  ";
                        String progressStr = Formatter.formatFileSize(context, getSofar()) + "/" + Formatter.formatFileSize(context, getTotal());
                        String allStr = speedStr + progressStr;
                        Spannable spannable = new SpannableString(allStr);
                        int color = Color.parseColor("#FF01579B");
                        ForegroundColorSpan span = new ForegroundColorSpan(color);
                        // Only the speed part, including its trailing spaces, is coloured; the
                        // sofar/total part keeps the default colour.
                        spannable.setSpan(span, 0, speedStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        builder.setContentText(spannable);
                        break;
                    }
                    default:
                        break;
                }
            }
            // Only the final update sets a ticker text.
            if (isOver) {
                builder.setTicker(status_str);
            }
            // When sofarBytesSupport is false the bar is indeterminate. getId() is the task id, so
            // each notify replaces the same notification and cancelNotification removes it.
            builder.setProgress(getTotal(), getSofar(), !sofarBytesSupport);
            getManager().notify(getId(), builder.build());
        }

    }

    /**
     * The image cache entry is removed, but the UnfinishedDownloads record for this path is left
     * in place.
     */
    private void onPaused(final com.liulishuo.filedownloader.BaseDownloadTask task) {
        com.orhanobut.logger.Logger.d("paused");
        org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadProgressEvent(task));
        ImageCacheManager.getInstance().removeTask(task.getPath());
        ImageCacheManager.getInstance().release();
    }

    /**
     * saveFinished does nothing without an app context, but the event and the image cache cleanup
     * still run.
     */
    private void onCompleted(final com.liulishuo.filedownloader.BaseDownloadTask task) {
        com.orhanobut.logger.Logger.d("completed");
        saveFinished(task);
        org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadProgressEvent(task));
        ImageCacheManager.getInstance().removeTask(task.getPath());
        ImageCacheManager.getInstance().release();
    }

    private void onError(final com.liulishuo.filedownloader.BaseDownloadTask task, Throwable e) {
        // Everything sits inside try, so a failure in logging or tracking cannot escape into the
        // library callback. Only when task.getRetryingTimes() is 2 is anything beyond the stack
        // trace done.
        try {
            // 2 is the same count as setAutoRetryTimes(2) in start; errors with any other retry
            // count only print the stack trace.
            if (task.getRetryingTimes() == 2) {
                // cancelTask sets the matching history record's download state to 2, saves it and
                // drops the path from the unfinished map; a path with no stored record is skipped
                // there.
                UnfinishedDownloads.getInstance().cancelTask(com.liulishuo.filedownloader.util.FileDownloadHelper.getAppContext(), task.getPath());
                ImageCacheManager.getInstance().removeTask(task.getPath());
                ImageCacheManager.getInstance().release();
                org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadProgressEvent(task));
                AdManager.logDownloadFail(com.liulishuo.filedownloader.util.FileDownloadHelper.getAppContext(), task.getTag().toString());
                com.orhanobut.logger.Logger.d("error = " + e.getMessage());
                GaTracker.trackEvent(com.liulishuo.filedownloader.util.FileDownloadHelper.getAppContext(), "新下载器下载失败", "error message = " + e.getMessage(), "");
                GaTracker.sendException(com.liulishuo.filedownloader.util.FileDownloadHelper.getAppContext(), "新下载器下载失败", e, false);
                CrashLogUtil.writeLog(com.liulishuo.filedownloader.util.FileDownloadHelper.getAppContext(), "下载失败 errorMessage = " + e.getMessage() + "...downloadUrl = " + task.getUrl() + "...filePath = " + task.getPath());
            }
            e.printStackTrace();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void onWarn(final com.liulishuo.filedownloader.BaseDownloadTask task) {
        com.orhanobut.logger.Logger.d("warn");
        org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadProgressEvent(task));
    }

    private void onRetry(final com.liulishuo.filedownloader.BaseDownloadTask task, final int retryingTimes) {
        com.orhanobut.logger.Logger.d("retry retryingTimes = " + retryingTimes);
        org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadProgressEvent(task));
    }

    /**
     * Runs only with an app context. It logs success under the tag set in start, asks MediaTools
     * to scan the saved file, raises the user's finished-download count by one and saves it, then
     * pauseTask drops the path from the unfinished map, so resumeAll will not start it again.
     */
    private void saveFinished(final com.liulishuo.filedownloader.BaseDownloadTask task) {
        Context context = com.liulishuo.filedownloader.util.FileDownloadHelper.getAppContext();
        if (context != null) {
            AdManager.logDownloadSuccess(context, task.getTag().toString());
            MediaTools.scanMediaFile(context, task.getPath());
            User.getInstance(context).setDownloadFinishedNumber(User.getInstance(context).getDownloadFinishedNumber() + 1);
            User.getInstance(context).save(context);
            UnfinishedDownloads.getInstance().pauseTask(context, task.getPath());
        }
    }
}
