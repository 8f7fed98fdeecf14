package com.dralavia.videodownloaderforinstagram;

import android.app.Application;

import com.dralavia.videodownloaderforinstagram.download.CrashHandler;
import com.liulishuo.filedownloader.FileDownloader;

/**
 * The app's start: sets up the downloader and installs the crash handler.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FileDownloader.setup(this);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    }
}
