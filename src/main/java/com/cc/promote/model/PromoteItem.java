package com.cc.promote.model;

/**
 * One app of the promotion list.
 */
public class PromoteItem {
    public String packageName;
    public String marketUrl;
    public String appName;
    public String appDescription;
    public String iconPath;
    public String action;
    public String coverPath;
}
