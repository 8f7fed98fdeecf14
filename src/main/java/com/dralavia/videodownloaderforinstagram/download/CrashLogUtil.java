/*
 * Buffers timestamped log lines in static fields and appends them in batches to crash.log in the
 * app directory. writeLog adds each entry to the buffer. Once ten are pending, it starts a thread
 * that copies and clears the buffer under the class lock, then writes the copy. getCrashLogFile
 * first runs prepareCrashFile, which creates the file or empties it once it passes 1000 KB.
 */
package com.dralavia.videodownloaderforinstagram.download;

import android.content.Context;
import android.text.format.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CrashLogUtil {
    /**
     * Count of entries since the last reset. The call that finds it at 10 appends its own entry
     * and starts a flush, so a batch holds at least 11 entries.
     */
    private static int pendingCount = 0;
    private static String pendingLog = "";

    public synchronized static void writeLog(Context context, String log) {
        try {
            com.orhanobut.logger.Logger.d(log, new Object[0]);
            String timeStr = "\r\n" + getTimestamp() + "-->";
            if (pendingCount < 10) {
                pendingLog = pendingLog + timeStr + log;
                pendingCount++;
            } else {
                pendingLog = pendingLog + timeStr + log;

                // The counter is reset only when this thread gets the lock, so calls made in
                // between also see 10 and start threads of their own. A later thread may find the
                // buffer already emptied and write nothing.
                new Thread() {
                    public void run() {
                        try {
                            long s = System.currentTimeMillis();
                            String crashStr;
                            // Taken under writeLog's lock, so no entry lands between copy and clear.
                            synchronized (CrashLogUtil.class) {
                                crashStr = "" + pendingLog;
                                pendingLog = "";
                                pendingCount = 0;
                            }
                            File logFile = CrashLogUtil.getCrashLogFile(context);
                            FileOutputStream fileOut = new FileOutputStream(logFile, true);
                            try {
                                fileOut.write(crashStr.getBytes());
                                fileOut.flush();
                            } finally {
                                fileOut.close();
                            }
                            com.orhanobut.logger.Logger.d("write log time = " + (System.currentTimeMillis() - s), new Object[0]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();


            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static String getTimestamp() {

        Time t = new Time();
        t.setToNow();
        // Time.month is 0-based, hence the +1; no field is zero-padded.
        String s = t.year + "-" + (t.month + 1) + "-" + t.monthDay + " "
                + t.hour + ":" + t.minute + ":" + t.second;
        return s;
    }

    public static void prepareCrashFile(Context context) throws IOException {
        File logFile = new File(AppInfoHelper.getAppDir(context) + "/crash.log");
        if (logFile.exists()) {
            FileInputStream fis = new FileInputStream(logFile);
            int size = fis.available();
            fis.close();
            // Converts the byte count to KB: 1,048,576 bytes gives 1024.0, which is above 1000, so
            // the file is recreated empty.
            double fileSize = (double) size / 1024;
            if (fileSize > 1000) {
                logFile.delete();
                logFile.createNewFile();
            }
        } else {
            logFile.createNewFile();
        }

    }

    public static File getCrashLogFile(Context context) {
        try {
            CrashLogUtil.prepareCrashFile(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new File(AppInfoHelper.getAppDir(context) + "/crash.log");
    }
}
