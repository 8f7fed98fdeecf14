package com.dralavia.videodownloaderforinstagram.common;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class Dialogs {

    /**
     * The builder of the app's dialogs.
     */
    public static class AlertDialogBuilder extends AlertDialog.Builder {

        public AlertDialogBuilder(Context context) {
            super(context);
        }
    }
}
