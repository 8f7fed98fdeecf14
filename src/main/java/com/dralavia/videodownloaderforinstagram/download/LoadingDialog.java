/*
 * Shows one progress dialog at a time through a static field, so every caller shares and replaces
 * the same dialog. showOrUpdateDialog changes only the message of a dialog already on screen,
 * leaving cancelable as it was, and otherwise builds or reuses one and shows it. Any Exception,
 * and in the show paths any Error, is caught, and the dialog is dismissed if showing and the field
 * set to null, so the next show starts from a new dialog.
 */
package com.dralavia.videodownloaderforinstagram.download;

import android.app.ProgressDialog;
import android.content.Context;

public class LoadingDialog {
    private static ProgressDialog dialog;

    /**
     * Reuses an existing dialog only when it was made for the same screen; otherwise a new one is
     * built for this context.
     */
    private static void showDialog(Context context, String text, boolean cancelable) {
        try {
            if (dialog == null || dialog.getOwnerActivity() != context) {
                dialog = new ProgressDialog(context);
            }
            dialog.setCancelable(cancelable);
            dialog.setMessage(text + "");
            dialog.show();
        } catch (Exception e) {
            dismissQuietly(context);
            e.printStackTrace();
        } catch (Error e) {
            dismissQuietly(context);
            e.printStackTrace();
        }
    }

    public static void showOrUpdateDialog(Context context, String text, boolean cancelable) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.setMessage(text + "");
            } else {
                showDialog(context, text, cancelable);
            }
        } catch (Exception e) {
            dismissQuietly(context);
            e.printStackTrace();
        } catch (Error e) {
            dismissQuietly(context);
            e.printStackTrace();
        }
    }

    /**
     * Both dismiss methods end with dialog null; if dismissing throws here, dismissQuietly repeats
     * the same steps and only prints a second failure.
     */
    public static void dismiss(Context context) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        } catch (Exception e) {
            dismissQuietly(context);
            e.printStackTrace();
        }
    }

    public static void dismissQuietly(Context context) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
