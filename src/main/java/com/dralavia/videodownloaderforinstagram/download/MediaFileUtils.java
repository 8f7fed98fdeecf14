/*
 * Sorts files into kinds by extension: the text after the last dot, lowercased, is looked up in
 * fixed lists, so "clip.MP4" counts as video and as playable. getFileType turns an extension into
 * a web type code, and generateSuffix turns a code back into a default suffix. For codes 2 to 7
 * the round trip gives the same code: for example 6 gives ".zip", and "zip" gives 6. The lists
 * never change, so the single shared instance holds no state.
 */
package com.dralavia.videodownloaderforinstagram.download;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

/**
 * File types by extension. Web types: 2 video, 3 image, 4 audio, 5 apk, 6 archive, 7 document,
 * 100 other.
 */
public class MediaFileUtils {

    private static MediaFileUtils instance;

    /**
     * Entries are lowercase because every lookup lowercases its input first; an entry with
     * capitals would never match.
     */
    private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "mkv", "webm", "mov", "avi", "flv", "m4v", "wmv");
    private static final List<String> IMAGE = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "flac", "amr", "wma");
    private static final List<String> ARCHIVE = Arrays.asList("zip", "rar", "7z", "tar", "gz");
    private static final List<String> DOCUMENT = Arrays.asList("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt");
    // formats the built-in player can open
    private static final List<String> PLAYABLE = Arrays.asList("mp4", "3gp", "webm", "mkv");

    public static synchronized MediaFileUtils getInstance() {
        if (instance == null) {
            instance = new MediaFileUtils();
        }
        return instance;
    }

    /**
     * The file suffix, with its dot, for a file type.
     */
    public String generateSuffix(int type) {
        // Codes 0 and 3 share ".jpg", and 1 and 2 share ".mp4"; any code without a case, such as 8
        // or 100, gets ".bin".
        switch (type) {
            case 0:
            case 3:
                return ".jpg";
            case 1:
            case 2:
                return ".mp4";
            case 4:
                return ".mp3";
            case 5:
                return ".apk";
            case 6:
                return ".zip";
            case 7:
                return ".pdf";
            default:
                return ".bin";
        }
    }

    public boolean isVideoFile(String path) {
        return VIDEO.contains(extension(path));
    }

    public boolean isImageFile(String path) {
        return IMAGE.contains(extension(path));
    }

    public boolean isPlayable(String path) {
        return PLAYABLE.contains(extension(path));
    }

    public int getFileType(String extension) {
        // A null extension becomes "", which is in no list, so it yields 100.
        String ext = extension == null ? "" : extension.toLowerCase();
        if (VIDEO.contains(ext)) {
            return 2;
        } else if (IMAGE.contains(ext)) {
            return 3;
        } else if (AUDIO.contains(ext)) {
            return 4;
        } else if (ext.equals("apk")) {
            return 5;
        } else if (ARCHIVE.contains(ext)) {
            return 6;
        } else if (DOCUMENT.contains(ext)) {
            return 7;
        }
        return 100;
    }

    private static String extension(String path) {
        // Only the last dot counts: "a.tar.gz" gives "gz" and "name." gives "". A dot in a folder
        // name, as in "/a.b/file", gives "b/file", which matches no list.
        if (TextUtils.isEmpty(path) || path.lastIndexOf('.') < 0) {
            return "";
        }
        return path.substring(path.lastIndexOf('.') + 1).toLowerCase();
    }
}
