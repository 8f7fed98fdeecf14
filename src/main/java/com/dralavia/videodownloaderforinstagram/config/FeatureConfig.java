package com.dralavia.videodownloaderforinstagram.config;

import android.content.Context;

/**
 * Which optional features this build offers.
 */
public class FeatureConfig {

    /**
     * The video cover option belongs to the Instagram downloads.
     */
    public static boolean isVideoCoverOptionEnabled(Context context) {
        return AdConfigUtils.isInstagramEnabled(context);
    }
}
