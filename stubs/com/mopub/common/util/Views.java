/*
 * Stand-in for the MoPub SDK (not served): the custom-event banner contract the app's adapters
 * implement. The SDK that would load them by class name is not part of the app.
 */
package com.mopub.common.util;

import android.view.View;
import android.view.ViewGroup;

public class Views {

    public static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
