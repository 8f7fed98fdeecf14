/*
 * Stand-in for Facebook Audience Network (not served in the form the app calls): the members the
 * app calls, with no ads behind them. A load answers on the main thread that no ad is available.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdChoicesView extends View {

    public AdChoicesView(Context context, NativeAd ad, boolean expandable) {
        super(context);
    }
}
