/*
 * Records crash state and switches off failing ad, analytics and crash-reporting integrations,
 * then hands the throwable to whichever handler was the process default when this object was
 * built. The constructor stores a random id in the private "Global" preferences the first time.
 * uncaughtException updates a counter there, then checks the exception class, message, thread name
 * and stack frames. Matches set flags through AdManager and the User record before the stored
 * default handler runs.
 */
package com.dralavia.videodownloaderforinstagram.download;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralavia.videodownloaderforinstagram.vo.User;

import java.util.Random;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Captured in the constructor, so the crash still reaches the handler that was default at that
     * moment, as it would without this class.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    public CrashHandler(Context context) {
        super();
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // getAnrUuid falls back to an empty string when the key is absent, so the id is written on
        // the first construction only and later instances keep it.
        if (getAnrUuid(context).equals("")) {
            // The id is a signed random long written as decimal text, so it can start with a minus
            // sign.
            setAnrUuid(context, "" + new Random().nextLong());
        }
    }


    /**
     * Every value this class reads or writes lives in this one preferences file, shared by the
     * static and instance accessors.
     */
    public static SharedPreferences getPrefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "Global",
                Context.MODE_PRIVATE);
        return prefs;
    }

    public static String getAnrUuid(Context context) {
        return getPrefs(context).getString("anr_uuid", "");
    }

    public static void setAnrUuid(Context context, String uuid) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        getPrefs(context).edit().putString("anr_uuid", uuid)
                .apply();
    }

    public int getAnrTracker(Context context) {
        return getPrefs(context).getInt("anr_tracker", 0);
    }


    public void setAnrTracker(Context context, int anrTracker) {
        getPrefs(context).edit().putInt("anr_tracker", anrTracker)
                .apply();
    }


    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The tracker jumps to 1000 on the first recorded crash and then counts up by one: a
        // stored 0 becomes 1000, and a stored 1000 becomes 1001.
        int anrTracker = getAnrTracker(context);
        if (anrTracker >= 1000) {
            setAnrTracker(context, anrTracker + 1);
        } else {
            setAnrTracker(context, 1000);
        }
        StackTraceElement[] stackArray = throwable.getStackTrace();
        String errorClass = "";
        if (throwable.getClass() != null) {
            // Prefixing with "" keeps errorClass a non-null string for the equality checks below.
            errorClass = "" + throwable.getClass().getName();
        }
        if (errorClass.equals("java.lang.NullPointerException")
                || errorClass.equals("java.lang.IllegalArgumentException")) {
            for (StackTraceElement element : stackArray) {
                String line = "" + element.getClassName();
                // Each frame is tested against all four patterns and the loop never stops early,
                // so several matching frames just mark the ad error again.
                if (line.contains("zo")
                        && element.getMethodName().equals("a")
                        && element.getLineNumber() == 172) {
                    AdManager.markAdError(context);
                }
                if (line.contains("android.webkit.WebViewClassic")) {
                    AdManager.markAdError(context);
                }
                if (line.contains("com.google.android.gms.ads")) {
                    AdManager.markAdError(context);
                }
                if (line.contains("com.android.webview.chromium")) {
                    AdManager.markAdError(context);
                }
            }
        } else if (errorClass.equals("java.lang.SecurityException")) {
            // READ_GSERVICES
            String msg = "" + throwable.getMessage();
            // Concatenating with "" turns a null message into the text "null", so contains never
            // runs on null.
            if (msg.contains("READ_GSERVICES")) {
                AdManager.markAdError(context);
            }
        }
        // A SecurityException is also checked for analytics frames, which turn analytics off.
        if (errorClass.equals("java.lang.SecurityException")) {
            // Each matching frame disables analytics, stamps the current time and saves the user
            // record, so these writes repeat once per matching frame.
            for (StackTraceElement element : stackArray) {
                String className = "" + element.getClassName();
                if (className.contains("com.google.android.gms.analytics")) {
                    User.getInstance(context)
                            .setEnableGa(false);
                    User.getInstance(context)
                            .setGaErrorTime(System.currentTimeMillis());
                    User.getInstance(context).save(context);
                }
            }
        }


        // This message check applies to every exception class, not just the ones handled above.
        if (("" + throwable.getMessage()).contains("Cannot load WebView")) {
            AdManager.markAdError(context);
        }

        // Checks the thread's name, not the stack, so a crash on that worker thread counts as an
        // ad error whatever it throws.
        if (thread.getName() != null
                && thread.getName().contains("AdWorker")) {
            AdManager.markAdError(context);
        }


        // This scan runs for every exception type. Frames matching either crash-reporting package,
        // or containing the second substring, clear that integration's enable flag and record the
        // time.
        for (StackTraceElement element : stackArray) {
            String className = "" + element.getClassName();
            // fix fabric error
            if (className.contains("com.crashlytics.android")
                    || className.contains("io.fabric.sdk.android")) {
                User.getInstance(context)
                        .setEnableFabric(false);
                User.getInstance(context)
                        .setFabricErrorTime(System.currentTimeMillis());
                User.getInstance(context).save(context);
            }

            if (className.contains("mobvista")) {
                User.getInstance(context)
                        .setEnableMobvista(false);
                User.getInstance(context)
                        .setMobvistaErrorTime(System.currentTimeMillis());
                User.getInstance(context).save(context);
            }
        }
        // Delegation comes last so every flag above is already written when the default handler
        // runs.
        defaultHandler.uncaughtException(thread, throwable);
    }
}
