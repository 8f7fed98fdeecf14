/*
 * Builds a plain-text send intent with a fixed recipient, a subject, and a body ending in the app
 * version, device model and OS release. It hands the intent to a preferred mail app when one is
 * installed, and otherwise to any app that accepts it.
 */
package com.dralavia.videodownloaderforinstagram.download;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.dralavia.videodownloaderforinstagram.R;

/**
 * The feedback mail, with the app version and device in its text.
 */
public class FeedbackUtil {

    public static void sendFeedback(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@app.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.mail_title_feedback));
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + activity.getString(R.string.feedback_mail_text)
                + "(App " + MediaTools.getVersionName(activity) + ",Model " + Build.MODEL
                + ",OS v" + Build.VERSION.RELEASE + ")");
        // Gmail is preferred over the stock email app; with neither installed, the intent stays
        // open to any app.
        if (EmailAppResolver.getInstance().isGmailAvailable(activity)) {
            intent.setPackage("com.google.android.gm");
        } else if (EmailAppResolver.getInstance().isEmailAppAvailable(activity)) {
            intent.setPackage("com.android.email");
        }
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            // If the chosen app cannot take the intent, the package is cleared and the send
            // retried with any matching app; a second failure is only logged.
            intent.setPackage(null);
            try {
                activity.startActivity(intent);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
