/*
 * Turns a media link into a tracked download. It picks a file name, records a history row, and
 * starts the transfer into the download folder. It then looks the row up again by its link and
 * file name, so the download dialog can show it. The row must be saved before that lookup, because
 * the dialog opens only when the lookup finds it.
 */
package com.dralavia.videodownloaderforinstagram.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dralavia.videodownloaderforinstagram.activity.DownloadDialogActivity;
import com.dralavia.videodownloaderforinstagram.db.HistoryManager;
import com.dralavia.videodownloaderforinstagram.vo.HistoryVo;

import java.util.List;

/**
 * Downloads a file found on a web page (the Facebook module): it is named, saved to history,
 * started, and followed by the download dialog.
 */
public class DownloadManagerHelper {

    private static DownloadManagerHelper instance;

    public static synchronized DownloadManagerHelper getInstance() {
        if (instance == null) {
            instance = new DownloadManagerHelper();
        }
        return instance;
    }

    /**
     * For a link whose type is told by its extension alone.
     */
    public void download(Context context, String mediaUrl, String pageUrl, String pageTitle) {
        // The type comes from the link's extension alone, with no MIME type or content disposition
        // to help name the file.
        int type = MediaFileUtils.getInstance().getFileType(MediaTools.getFileExtension(mediaUrl));
        downloadWithType(context, mediaUrl, pageUrl, type, null, null, pageTitle);
    }

    public void downloadWithType(Context context, String url, String pageUrl, int type, String mimetype,
                                 String contentDisposition, String title) {
        String fileName = MediaTools.resolveDownloadFileName(context, url, type, mimetype, contentDisposition, title);
        HistoryManager.getInstance().saveDownload(context, url, pageUrl, type, fileName);
        // Folder plus file name, the same form ActivityUtils.getFilePath uses for record types
        // other than 0, 1 and 8.
        String path = AppInfoHelper.getDownloadDir(context) + "/" + fileName;
        DownloadManager.getInstance().start(url, path, type, true);

        HistoryVo saved = null;
        // The link is trimmed as in normalizeUrl; when several rows share the link, the last one
        // with this file name is kept.
        List<HistoryVo> list = HistoryManager.getInstance().findAllByUrl(context, ActivityUtils.normalizeUrl(url));
        if (list != null) {
            for (HistoryVo vo : list) {
                if (fileName.equals(vo.getFileName())) {
                    saved = vo;
                }
            }
        }
        // When no matching row is found, no dialog opens, but the download already started keeps
        // running.
        if (saved != null) {
            Intent intent = new Intent(context, DownloadDialogActivity.class);
            intent.putExtra("fileInfo", ActivityUtils.toFileInfo(context, saved));
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
