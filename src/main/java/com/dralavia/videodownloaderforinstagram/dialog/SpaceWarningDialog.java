/*
 * Warns that phone storage is low, putting the given remaining size into the message, and finishes
 * the activity once the warning is acknowledged or cancelled.
 */
package com.dralavia.videodownloaderforinstagram.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.dralavia.videodownloaderforinstagram.R;

public class SpaceWarningDialog {

    /**
     * Returns true once the dialog is shown. It returns false if building or showing the dialog
     * threw, and in that case the activity keeps running.
     */
    public boolean show(final Activity activity, String leftSize) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.tip));
            builder.setMessage(activity.getString(R.string.phone_memery_low, leftSize));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    activity.finish();
                }
            });
            // Cancelling, for example with the back key, finishes the activity just as OK does.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    activity.finish();
                }
            });
            builder.create();
            builder.show();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
