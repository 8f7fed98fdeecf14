/*
 * Holds the data for one row of a settings list: two resource ids, a subtitle text, and whether
 * the row has a switch and which way that switch is set.
 */
package com.dralavia.videodownloaderforinstagram.vo;

/**
 * One row of the settings list.
 */
public class Setting {

    private int iconDrawableId;
    private int titleId;
    private String subTitle;
    private boolean hasSwitch;
    /**
     * Meaningful only when hasSwitch is true; it is set through setSwitch and read through
     * isSwitch.
     */
    private boolean isSwitch;

    public int getIconDrawableId() {
        return iconDrawableId;
    }

    public void setIconDrawableId(int iconDrawableId) {
        this.iconDrawableId = iconDrawableId;
    }

    public int getTitleId() {
        return titleId;
    }

    public void setTitleId(int titleId) {
        this.titleId = titleId;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public boolean isHasSwitch() {
        return hasSwitch;
    }

    public void setHasSwitch(boolean hasSwitch) {
        this.hasSwitch = hasSwitch;
    }

    public boolean isSwitch() {
        return isSwitch;
    }

    public void setSwitch(boolean isSwitch) {
        this.isSwitch = isSwitch;
    }
}
