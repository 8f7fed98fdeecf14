package com.dralavia.videodownloaderforinstagram.ads;

public class FullAdHelper {

    /**
     * Told when a shown interstitial is closed.
     */
    public interface AdClosedListener {
        void onAdClosed();
    }
}
