/*
 * A lazily created singleton that reports whether either of two mail apps is installed, so
 * FeedbackUtil can pick a target app.
 */
package com.dralavia.videodownloaderforinstagram.download;

import android.content.Context;

/**
 * Which mail app a feedback message can be handed to.
 */
public class EmailAppResolver {

    private static EmailAppResolver instance;

    public static synchronized EmailAppResolver getInstance() {
        if (instance == null) {
            instance = new EmailAppResolver();
        }
        return instance;
    }

    /**
     * Both checks look only at whether the package is installed, not at whether it can take the
     * send intent.
     */
    public boolean isGmailAvailable(Context context) {
        return MediaTools.isPackageInstalled(context, "com.google.android.gm");
    }

    public boolean isEmailAppAvailable(Context context) {
        return MediaTools.isPackageInstalled(context, "com.android.email");
    }
}
