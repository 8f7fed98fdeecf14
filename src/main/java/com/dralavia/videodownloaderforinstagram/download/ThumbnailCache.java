/*
 * Keeps bitmaps pulled from media files in one process-wide LRU cache keyed by path, and loads
 * icons from APK archives separately. The cache is capped at an eighth of the heap limit, and
 * entries are weighed in kilobytes. getInstance creates the single instance lazily under the class
 * lock. getThumbnail checks the cache first and extracts the file's embedded picture on a miss.
 */
package com.dralavia.videodownloaderforinstagram.download;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.util.LruCache;

public class ThumbnailCache {
    private static ThumbnailCache instance;
    private LruCache<String, Bitmap> cache;

    private ThumbnailCache() {
        // 使用最大内存的 1/8 作为缓存大小
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024.0 / 8.0);

        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Eviction follows the summed size of entries, not their count.
                return bitmapSizeKb(key, bitmap);
            }

            protected int bitmapSizeKb(String key, Bitmap bitmap) {
                // The division truncates, so a bitmap under 1 KB weighs 0 toward the limit.
                return (int) (bitmap.getByteCount() / 1024.0);
            }
        };
    }

    public static synchronized ThumbnailCache getInstance() {
        if (instance == null) {
            instance = new ThumbnailCache();
        }
        return instance;
    }

    /**
     * 获取缩略图。
     */
    public Bitmap getThumbnail(Context context, String path) {
        Bitmap bitmap = cache.get(path);
        // A recycled bitmap cannot be drawn, so it counts as a miss and is replaced. Null results
        // are not cached, so a file with no embedded picture is reopened on every call.
        if (bitmap == null || bitmap.isRecycled()) {
            // 缓存未命中，重新提取
            bitmap = extractEmbeddedPicture(path);
            if (bitmap != null) {
                cache.put(path, bitmap);
            }
        }
        return bitmap;
    }

    private Bitmap extractEmbeddedPicture(String path) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            mmr.setDataSource(path);
            byte[] data = mmr.getEmbeddedPicture();
            // getEmbeddedPicture returns null when the file carries no picture, which leaves the
            // result null.
            if (data != null && data.length > 0) {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // release runs in finally, so the retriever is freed whether or not setDataSource
                // or decoding threw.
                mmr.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * 获取 Apk 图标。
     */
    public static Drawable getApkIcon(Context context, PackageManager pm, String path) {
        Drawable icon = null;
        try {
            android.content.pm.PackageInfo pInfo = pm.getPackageArchiveInfo(path, 0);
            if (pInfo != null) {
                android.content.pm.ApplicationInfo appInfo = pInfo.applicationInfo;
                // Pointing both source dirs at the archive lets loadIcon read the icon from the
                // uninstalled APK; a file that does not parse as a package leaves the result null.
                appInfo.sourceDir = path;
                appInfo.publicSourceDir = path;
                icon = appInfo.loadIcon(pm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return icon;
    }
}
