/*
 * Stand-in for the rate-us dialog library, kept under the names the app calls (the library's own
 * names are not known): a plain dialog that asks the user to rate the app. Rate opens the app's
 * store page; every answer is reported to the callback.
 */
package com.rateus.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class a_2 {

    public a_2(String trackingId) {
    }

    /** Shows the dialog; a() rated, b() feedback, c() declined or dismissed, d() shown. */
    public void a(final Activity activity, final com.rateus.lib.b.a_2 callback) {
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
                        callback.a();
                    }
                })
                .setNeutralButton("Feedback", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.b();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.c();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.c();
                    }
                })
                .show();
        callback.d();
    }
}
