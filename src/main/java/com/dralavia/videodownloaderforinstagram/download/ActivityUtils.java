package com.dralavia.videodownloaderforinstagram.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.dralavia.videodownloaderforinstagram.activity.ImagePreActivity;
import com.dralavia.videodownloaderforinstagram.activity.MultiPreActivity;
import com.dralavia.videodownloaderforinstagram.db.HistoryManager;
import com.dralavia.videodownloaderforinstagram.event.FinishActivityEvent;
import com.dralavia.videodownloaderforinstagram.event.RemoveEvent;
import com.dralavia.videodownloaderforinstagram.vo.FileInfo;
import com.dralavia.videodownloaderforinstagram.vo.HistoryVo;
import com.dralavia.videodownloaderforinstagram.vo.HtmlVo;
import com.dralavia.videodownloaderforinstagram.vo.Note;
import com.dralavia.videodownloaderforinstagram.vo.User;
import com.liulishuo.filedownloader.model.FileDownloadStatus;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens: starting and restoring downloads, turning history rows
 * into FileInfo, opening and removing files, and telling a return from background apart from the
 * app's own screen changes.
 */
public class ActivityUtils {

    /**
     * Set when the app itself sends the user out (an ad, the app wall, another app), so the next
     * return is not taken as coming back from background.
     */
    private static boolean externalLaunch = false;
    private static final Pattern HASHTAG = Pattern.compile("#[^\\s#]+");
    private static WeakReference<Activity> lastPaused;

    /**
     * Starts every file of the post that is not on disk yet: the image of an image post, the
     * video of a video post (and its cover when the user asked for covers), each item of a
     * carousel. Files already on disk or already downloading are not started twice.
     */
    public static void download(Context context, HtmlVo htmlVo) {
        switch (htmlVo.getType()) {
            case 8:
                for (Note note : htmlVo.noteArray) {
                    if (note.isVideo()) {
                        startIfMissing(note.getVideoUrl(), note.getVideoPath(context), 1);
                    } else {
                        startIfMissing(note.getImageUrl(), note.getImagePath(context), 0);
                    }
                }
                break;
            case 1:
                startIfMissing(htmlVo.videoUrl, htmlVo.getVideoPath(context), 1);
                if (User.getInstance(context).isDownloadVideoCover()) {
                    startIfMissing(htmlVo.imageUrl, htmlVo.getImagePath(context), 0);
                }
                break;
            default:
                startIfMissing(htmlVo.imageUrl, htmlVo.getImagePath(context), 0);
                break;
        }
    }

    /**
     * Downloads only the cover image: the first item's image for a carousel.
     */
    public static void downloadImage(Context context, HtmlVo htmlVo, boolean autoDelay) {
        if (htmlVo.getType() == 8) {
            Note note = htmlVo.noteArray.get(0);
            DownloadManager.getInstance().start(note.getImageUrl(), note.getImagePath(context), 0, autoDelay);
        } else {
            DownloadManager.getInstance().start(htmlVo.imageUrl, htmlVo.getImagePath(context), 0, autoDelay);
        }
    }

    /**
     * Restarts the missing files of a stored record.
     */
    public static void startDownload(Context context, HistoryVo history) {
        FileInfo info = toFileInfo(context, history);
        if (info.getFileType() == 8) {
            for (Note note : info.noteArray) {
                if (note.isVideo()) {
                    startIfMissing(note.getVideoUrl(), note.getVideoPath(context), 1);
                } else {
                    startIfMissing(note.getImageUrl(), note.getImagePath(context), 0);
                }
            }
        } else {
            startIfMissing(getDownloadUrl(info), info.getFilePath(), info.getFileType());
        }
    }

    private static void startIfMissing(String url, String path, int type) {
        if (TextUtils.isEmpty(url) || new File(path).exists()) {
            return;
        }
        byte status = com.liulishuo.filedownloader.FileDownloader.getImpl().getStatus(url, path);
        if (status == FileDownloadStatus.pending || status == FileDownloadStatus.connected
                || status == FileDownloadStatus.progress || status == FileDownloadStatus.retry
                || status == FileDownloadStatus.started || status == FileDownloadStatus.toLaunchPool
                || status == FileDownloadStatus.toFileDownloadService) {
            return;
        }
        DownloadManager.getInstance().start(url, path, type, true);
    }

    public static FileInfo toFileInfo(Context context, HistoryVo history) {
        FileInfo info = new FileInfo();
        info.setFileType(history.getType());
        info.setDownloadLink(history.getUrl());
        info.setImageLink(history.getImgUrl());
        info.setVideoLink(history.getVideoUrl());
        info.setTitle(history.getTitle());
        info.setHashTag(history.getHashTags());
        info.setDate(history.getDate());
        info.setDownloadState(history.getDownloadState());
        if (history.getType() == 8) {
            try {
                JSONArray array = new JSONArray(history.getVideoUrl());
                for (int i = 0; i < array.length(); i++) {
                    info.noteArray.add(Note.fromJsonObj(array.getJSONObject(i)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        info.setFilePath(getFilePath(context, history));
        info.setFileName(TextUtils.isEmpty(history.getFileName()) ? new File(info.getFilePath()).getName() : history.getFileName());
        return info;
    }

    /**
     * The file of a record: the image, the video, the cover of a carousel, or the named file of a
     * web download.
     */
    public static String getFilePath(Context context, HistoryVo history) {
        switch (history.getType()) {
            case 0:
            case 8:
                return MediaTools.getImagePath(context, history.getImgUrl());
            case 1:
                return MediaTools.getVideoPath(context, history.getVideoUrl());
            default:
                return AppInfoHelper.getDownloadDir(context) + "/" + history.getFileName();
        }
    }

    /**
     * The link a file was downloaded from.
     */
    public static String getDownloadUrl(FileInfo info) {
        switch (info.getFileType()) {
            case 0:
                return info.getImageLink();
            case 1:
                return info.getVideoLink();
            default:
                return info.getDownloadLink();
        }
    }

    /**
     * True when every file of the record is on disk.
     */
    public static boolean isDownloaded(Context context, HistoryVo history) {
        if (history.getType() == 8) {
            FileInfo info = toFileInfo(context, history);
            for (Note note : info.noteArray) {
                if (!new File(note.isVideo() ? note.getVideoPath(context) : note.getImagePath(context)).exists()) {
                    return false;
                }
            }
            return info.noteArray.size() > 0;
        }
        return new File(getFilePath(context, history)).exists();
    }

    /**
     * True when a record still marked as downloading now has all its files, so finishing one file
     * ends the record only when it was the last one.
     */
    public static boolean isTaskActive(Context context, HistoryVo history) {
        return history.getDownloadState() == 1 && isDownloaded(context, history);
    }

    public static String normalizeUrl(String url) {
        return url == null ? "" : url.trim();
    }

    /**
     * Opens a saved file: a carousel in its pager, an image in the image screen, a video in the
     * video screen, anything else in an app of the system.
     */
    public static void openFile(Context context, FileInfo info) {
        Intent intent;
        switch (info.getFileType()) {
            case 8:
                intent = new Intent(context, MultiPreActivity.class);
                intent.putExtra("fileInfo", info);
                break;
            case 0:
            case 3:
                intent = new Intent(context, ImagePreActivity.class);
                intent.putExtra("fileInfo", info);
                break;
            case 1:
            case 2:
                MediaTools.openVideoPreview(context, info);
                return;
            default:
                intent = new Intent(Intent.ACTION_VIEW);
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MediaTools.getFileExtension(info.getFilePath()));
                intent.setDataAndType(Uri.fromFile(new File(info.getFilePath())), mime == null ? "*/*" : mime);
                break;
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the files of an entry and of the post whose history row has its date, that row, their
     * gallery entries and unfinished downloads, then posts RemoveEvent with its date and post link.
     */
    public static void removeFile(Context context, FileInfo info) {
        ArrayList<FileInfo> infos = new ArrayList<>();
        infos.add(info);
        List<HistoryVo> rows = HistoryManager.getInstance().findByDate(context, info.getDate());
        if (rows != null) {
            for (HistoryVo row : rows) {
                infos.add(toFileInfo(context, row));
            }
        }
        ArrayList<String> paths = new ArrayList<>();
        for (FileInfo item : infos) {
            paths.add(item.getFilePath());
            if (item.getFileType() == 8) {
                for (Note note : item.noteArray) {
                    paths.add(note.isVideo() ? note.getVideoPath(context) : note.getImagePath(context));
                }
            } else if (item.getFileType() == 1) {
                paths.add(MediaTools.getImagePath(context, item.getImageLink()));
            }
        }
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && file.delete()) {
                MediaTools.deleteFromGallery(context, path);
            }
            UnfinishedDownloads.getInstance().removeTask(file.getAbsolutePath());
        }
        HistoryManager.getInstance().deleteByDate(context, info.getDate());
        EventBus.getDefault().post(new RemoveEvent(info.getDate(), info.getDownloadLink()));
    }

    /**
     * The caption with each hashtag in colour.
     */
    public static CharSequence formatTitle(Context context, String title, String hashTag) {
        SpannableString text = new SpannableString(title);
        Matcher matcher = HASHTAG.matcher(title);
        while (matcher.find()) {
            text.setSpan(new ForegroundColorSpan(Color.parseColor("#FF3F51B5")), matcher.start(), matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    /**
     * The hashtags to copy: the post's tags, or when it has none the tags written in its caption.
     */
    public static String buildHashtagText(Context context, String link, String title, String hashTag) {
        if (!TextUtils.isEmpty(hashTag)) {
            return hashTag.trim();
        }
        StringBuilder tags = new StringBuilder();
        if (!TextUtils.isEmpty(title)) {
            Matcher matcher = HASHTAG.matcher(title);
            while (matcher.find()) {
                tags.append(tags.length() == 0 ? "" : " ").append(matcher.group());
            }
        }
        return tags.toString();
    }

    public static void hideSoftInput(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Records a screen that found itself in a state it cannot show; the context may be null.
     */
    public static void reportError(Context context, String message) {
        if (context == null) {
            return;
        }
        GaTracker.trackEvent(context, "error", message, "");
    }

    /**
     * Closes the app's open screens, before the main screen is opened again.
     */
    public static void clear() {
        EventBus.getDefault().post(new FinishActivityEvent());
    }

    public static void markExternalLaunch() {
        externalLaunch = true;
    }

    public static void recordPause(Activity activity) {
        lastPaused = new WeakReference<>(activity);
    }

    /**
     * True when the screen resuming is the one that paused last, so no other screen of the app
     * came in between, and the app did not send the user out itself.
     */
    public static boolean isBackFromBackground(Activity activity) {
        boolean back = lastPaused != null && lastPaused.get() == activity && !externalLaunch;
        externalLaunch = false;
        return back;
    }
}
