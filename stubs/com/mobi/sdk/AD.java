/*
 * Stand-in for the Altamob SDK (not served): the members the app calls, with no ads behind them.
 * A load answers on the main thread that no ad is available.
 */
package com.mobi.sdk;

public class AD {
    private String title;
    private String desc;
    private String iconUrl;
    private String coverUrl;
    private String packageName;
    private String appInfoId;
    private String category;
    private String favors;
    private String rating;

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getIcon_url() {
        return iconUrl;
    }

    public String getCover_url() {
        return coverUrl;
    }

    public String getPackage_name() {
        return packageName;
    }

    public String getApp_info_id() {
        return appInfoId;
    }

    public String getCategory() {
        return category;
    }

    public String getFavors() {
        return favors;
    }

    public String getRating() {
        return rating;
    }
}
