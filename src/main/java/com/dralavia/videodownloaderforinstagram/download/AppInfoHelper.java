package com.dralavia.videodownloaderforinstagram.download;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.dralavia.videodownloaderforinstagram.vo.User;

import java.io.File;
import java.util.Random;

/**
 * Where the app keeps its files: the download folder under /InstaSave/ and the folder of the crash
 * log.
 */
public class AppInfoHelper {

    /**
     * A file of this name inside a folder of /InstaSave/ marks that folder as this app's download
     * folder, so a reinstall finds it again.
     */
    private static final String MARKER_FILE_NAME = ".instasave";

    /**
     * Creates the download folder and its marker file.
     */
    public static void init(Context context) {
        try {
            File dir = new File(getDownloadDir(context));
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File marker = new File(dir, MARKER_FILE_NAME);
            if (!marker.exists()) {
                marker.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * External storage /InstaSave/ plus the folder name stored in User ("download" until the
     * splash has chosen one), with no trailing separator.
     */
    public static String getDownloadDir(Context context) {
        String name = User.getInstance(context).getDownloadDir();
        if (TextUtils.isEmpty(name)) {
            name = "download";
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/InstaSave/" + name;
    }

    /**
     * The folder of the crash log, made when missing.
     */
    public static String getAppDir(Context context) {
        File dir = context.getFilesDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * A new random folder name, such as "saved_3f9a".
     */
    public static String generateDirName() {
        return "saved_" + Integer.toHexString(0x1000 + new Random().nextInt(0xf000));
    }

    public static String getMarkerFileName() {
        return MARKER_FILE_NAME;
    }

    /**
     * The code sent with each promotion-list request: this app's package name.
     */
    public static String getPromoteParam(Context context) {
        return context.getPackageName();
    }
}
