package com.dralavia.videodownloaderforinstagram.download;

import android.content.Context;

import com.liulishuo.filedownloader.BaseDownloadTask;

import java.util.HashMap;

/**
 * The cache of downloads that are writing files, by target path, kept while they run. It holds
 * the application context only while at least one download runs.
 */
public class ImageCacheManager {

    private static ImageCacheManager instance;

    private final HashMap<String, BaseDownloadTask> tasks = new HashMap<>();
    private Context context;

    public static synchronized ImageCacheManager getInstance() {
        if (instance == null) {
            instance = new ImageCacheManager();
        }
        return instance;
    }

    public synchronized void register(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext();
        }
    }

    public synchronized void addTask(String path, BaseDownloadTask task) {
        if (path != null) {
            tasks.put(path, task);
        }
    }

    public synchronized void removeTask(String path) {
        if (path != null) {
            tasks.remove(path);
        }
    }

    /**
     * Lets go of the context once no download runs.
     */
    public synchronized void release() {
        if (tasks.isEmpty()) {
            context = null;
        }
    }

    public synchronized void clear() {
        tasks.clear();
        context = null;
    }
}
