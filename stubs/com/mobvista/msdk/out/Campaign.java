/*
 * Stand-in for the Mobvista SDK (not served): the members the app calls, with no ads behind them.
 * A load answers on the main thread that no ad is available.
 */
package com.mobvista.msdk.out;

public class Campaign {
    private String adCall;
    private String appName;
    private String appDesc;
    private String iconUrl;
    private String imageUrl;

    public String getAdCall() {
        return adCall;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppDesc() {
        return appDesc;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
