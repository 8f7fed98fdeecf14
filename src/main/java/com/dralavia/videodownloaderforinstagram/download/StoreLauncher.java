/*
 * Opens a link in an activity, preferring the store package when it is installed and retrying
 * without a package if that start throws.
 */
package com.dralavia.videodownloaderforinstagram.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a store page: in the Play Store app when it is there, else in any app that takes the link.
 */
public class StoreLauncher {

    private static StoreLauncher instance;

    public static synchronized StoreLauncher getInstance() {
        if (instance == null) {
            instance = new StoreLauncher();
        }
        return instance;
    }

    public void openStore(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (MediaTools.isPackageInstalled(context, "com.android.vending")) {
            intent.setPackage("com.android.vending");
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // Clearing the package lets any app that handles the link take it; a second failure is
            // only printed.
            intent.setPackage(null);
            try {
                context.startActivity(intent);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
