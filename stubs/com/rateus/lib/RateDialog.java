/*
 * Stand-in for the rate-us dialog library: a plain dialog that asks the user to rate the app.
 * Rate opens the app's store page; every answer is reported to the listener.
 */
package com.rateus.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class RateDialog {

    public RateDialog(String trackingId) {
    }

    public void show(final Activity activity, final RateListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Rate us")
                .setMessage("Do you enjoy the app? Please rate it.")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        listener.onRated();
                    }
                })
                .setNeutralButton("Feedback", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onFeedback();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDeclined();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onDeclined();
                    }
                })
                .show();
        listener.onShown();
    }
}
