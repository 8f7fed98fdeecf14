package com.dralavia.videodownloaderforinstagram.common;

/**
 * What the app is showing: the name of the screen that was created last.
 */
public class AppStatus {

    private static AppStatus instance;

    public String currentActivityName;

    public static synchronized AppStatus getInstance() {
        if (instance == null) {
            instance = new AppStatus();
        }
        return instance;
    }
}
