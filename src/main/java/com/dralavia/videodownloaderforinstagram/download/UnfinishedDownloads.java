/*
 * Tracks history records whose downloads never finished so they can be restarted. loadUnfinished
 * empties the map and, on a new thread, adds each flagged history record under the path of every
 * target file that does not exist yet, setting loaded in its finally block. resumeAll then hands
 * each stored record to ActivityUtils.startDownload once per load, and DownloadManager calls it on
 * every start. Entries leave the map through pauseTask after a completed download, cancelTask
 * after the final error, removeTask or clearAll.
 */
package com.dralavia.videodownloaderforinstagram.download;

import android.content.Context;
import android.text.TextUtils;

import com.dralavia.videodownloaderforinstagram.db.HistoryManager;
import com.dralavia.videodownloaderforinstagram.event.DataSavedEvent;
import com.dralavia.videodownloaderforinstagram.vo.FileInfo;
import com.dralavia.videodownloaderforinstagram.vo.HistoryVo;
import com.dralavia.videodownloaderforinstagram.vo.Note;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps unfinished downloads keyed by absolute target file path, in a static map shared
 * process-wide; the background loader and the UI thread both change it, hence a concurrent map.
 */
public class UnfinishedDownloads {
    private static ConcurrentHashMap<String, HistoryVo> pendingTasks = new ConcurrentHashMap<>();
    private static UnfinishedDownloads instance;
    private UnfinishedDownloads() {
    }

    /**
     * resumeAll acts only when loaded is true and started is false; loadUnfinished resets both,
     * and the first resumeAll after a load sets started.
     */
    private boolean loaded = false;
    private boolean started = false;

    /**
     * Resets loaded so resumeAll does nothing until the next loadUnfinished completes; started
     * keeps its value.
     */
    public void clearAll() {
        loaded = false;
        if (pendingTasks != null) {
            pendingTasks.clear();
        }
    }

    public static UnfinishedDownloads getInstance() {
        if (instance == null) {
            instance = new UnfinishedDownloads();
        }
        return instance;
    }

    /**
     * Creates an empty map when the field is null, so it returns 0 instead of failing.
     */
    public int size() {
        if (pendingTasks == null) {
            pendingTasks = new ConcurrentHashMap<>();
        }
        return pendingTasks.size();
    }

    /**
     * Same keying as the loader: a file type of 8 stores one entry per note, the video path for
     * video notes and the image path otherwise, all pointing at the same record; other types use
     * one file path. A path is added only if the file does not exist and no record is stored under
     * it yet, so the first record for a path wins; a null history does nothing.
     */
    public void addUnfinished(Context context, HistoryVo history) {
        if (pendingTasks == null) {
            pendingTasks = new ConcurrentHashMap<>();
        }
        if (history != null) {
            FileInfo info = ActivityUtils.toFileInfo(context, history);
            switch (info.getFileType()) {
                case 8: {
                    for (Note note : info.noteArray) {
                        File parentFile = new File(note.isVideo() ? note.getVideoPath(context) : note.getImagePath(context));
                        if (!parentFile.exists() && !pendingTasks.containsKey(parentFile.getAbsolutePath())) {
                            pendingTasks.put(parentFile.getAbsolutePath(), history);
                        }
                    }
                    break;
                }
                default: {
                    File parentFile = new File(info.getFilePath());
                    if (!parentFile.exists() && !pendingTasks.containsKey(parentFile.getAbsolutePath())) {
                        pendingTasks.put(parentFile.getAbsolutePath(), history);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Does nothing for a null context, an empty path or a path with no record; otherwise it sets
     * download state 2, updates the record through HistoryManager, removes the path, posts
     * DataSavedEvent and writes a log line.
     */
    public void cancelTask(Context context, String path) {
        if (context != null && !TextUtils.isEmpty(path) && pendingTasks != null) {
            HistoryVo history = pendingTasks.get(path);
            if (history != null) {
                history.setDownloadState(2);
                HistoryManager.getInstance().updateRecord(context, history);
                removeTask(path);
                org.greenrobot.eventbus.EventBus.getDefault().post(new DataSavedEvent());
                CrashLogUtil.writeLog(context, "remove no finish tag = " + path);
            }
        }
    }

    /**
     * Always removes the path, but updates the stored record to download state 2 only when
     * ActivityUtils.isTaskActive returns true for it.
     */
    public void pauseTask(Context context, String path) {
        if (pendingTasks != null) {
            HistoryVo history = pendingTasks.get(path);
            if (history != null && ActivityUtils.isTaskActive(context, history)) {
                history.setDownloadState(2);
                HistoryManager.getInstance().updateRecord(context, history);
            }
            pendingTasks.remove(path);
        }

    }

    public void removeTask(String path) {
        if (pendingTasks != null) {
            pendingTasks.remove(path);
        }
    }

    /**
     * started is set before iterating, so an exception partway through stops the remaining starts,
     * and they are not tried again until the next load. A type 8 record stored under several paths
     * is passed to startDownload once for each path.
     */
    public synchronized void resumeAll(final Context context) {
        if (loaded == false || started) {
            return;
        }
        CrashLogUtil.writeLog(context, "startAll");
        started = true;
        if (pendingTasks != null && pendingTasks.size() > 0) {
            try {
                Iterator<String> it = pendingTasks.keySet().iterator();
                while (it.hasNext()) {
                    HistoryVo history = pendingTasks.get(it.next());
                    if (history != null) {
                        CrashLogUtil.writeLog(context, "startAll type = " + history.getType() + " , url = " + history.getUrl() + " , imageUrl= " + history.getImgUrl() + " , videoUrl = " + history.getVideoUrl());
                        ActivityUtils.startDownload(context, history);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The reset and clear happen synchronously, so the map is empty as soon as this returns; the
     * lock does not cover the loader thread, which fills the map later. Type 8 note paths come
     * from ActivityUtils.toFileInfo, other types use ActivityUtils.getFilePath, and DataSavedEvent
     * is posted only when the map ends up non-empty.
     */
    public synchronized void loadUnfinished(final Context context) {
        loaded = false;
        started = false;
        if (pendingTasks == null) {
            pendingTasks = new ConcurrentHashMap<>();
        }
        pendingTasks.clear();
        try {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        List<HistoryVo> list = HistoryManager.getInstance().findFlagged(context);
                        if (list != null && list.size() > 0) {
                            for (HistoryVo history : list) {
                                if (history != null) {
                                    CrashLogUtil.writeLog(context, "init no finished type = " + history.getType() + " , url = " + history.getUrl()
                                        + " , imageUrl = " + history.getImgUrl() + " , videoUrl = " + history.getVideoUrl());
                                    switch (history.getType()) {
                                        case 8: {
                                            FileInfo info = ActivityUtils.toFileInfo(context, history);
                                            for (Note note : info.noteArray) {
                                                File parentFile = new File(note.isVideo() ? note.getVideoPath(context) : note.getImagePath(context));
                                                if (!parentFile.exists() && pendingTasks != null && !pendingTasks.containsKey(parentFile.getAbsolutePath())) {
                                                    pendingTasks.put(parentFile.getAbsolutePath(), history);
                                                }
                                            }
                                            break;
                                        }
                                        default: {
                                            File parentFile = new File(ActivityUtils.getFilePath(context, history));
                                            if (!parentFile.exists() && pendingTasks != null && !pendingTasks.containsKey(parentFile.getAbsolutePath())) {
                                                pendingTasks.put(parentFile.getAbsolutePath(), history);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            if (pendingTasks != null && pendingTasks.size() != 0) {
                                org.greenrobot.eventbus.EventBus.getDefault().post(new DataSavedEvent());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Set even after an exception or an empty result, so resumeAll can go
                        // ahead with whatever was stored.
                        loaded = true;
                    }
                }
            }).start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
