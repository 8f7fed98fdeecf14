package com.dralavia.videodownloaderforinstagram.download;

import android.content.Context;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a downloaded audio file.
 */
public class AudioMetadata {

    private static AudioMetadata instance;

    public static synchronized AudioMetadata getInstance() {
        if (instance == null) {
            instance = new AudioMetadata();
        }
        return instance;
    }

    /**
     * The title tag, or "" when the file has none or cannot be read.
     */
    public String getTitle(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            return title == null ? "" : title;
        } catch (Exception e) {
            return "";
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
