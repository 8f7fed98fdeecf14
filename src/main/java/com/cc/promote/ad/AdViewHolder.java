/*
 * Renames config.AdViewHolder's hooks to the app's own abstract methods, so a subclass implements
 * these names instead. getAdView, getTitleView and getAdChoicesView stay abstract from the parent.
 */
package com.cc.promote.ad;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The app's view holder of a card ad; it answers CardAdController from its own names.
 */
public abstract class AdViewHolder extends com.cc.promote.config.AdViewHolder {

    public abstract ImageView getCoverImage();

    public abstract ImageView getIconImage();

    public abstract TextView getBodyView();

    public abstract TextView getCallToActionView();

    public abstract View getFacebookLayout();

    public abstract View getAdmobLayout();

    public abstract void onCoverSize(int width, int height);

    /**
     * Returns whether the holder took the change of layout.
     */
    public abstract boolean onFullAd(boolean isFullAd);

    public abstract void onAdClick(byte adType);

    public abstract void onAdLoaded(byte adType);

    @Override
    public ImageView getIconView() {
        return getIconImage();
    }

    @Override
    public ImageView getCoverView() {
        return getCoverImage();
    }

    @Override
    public TextView getSubtitleView() {
        return getBodyView();
    }

    @Override
    public TextView getActionButton() {
        return getCallToActionView();
    }

    /**
     * The Facebook layout becomes the click view. The parent's getAdLayout returns it, so a store
     * card makes this layout visible when it binds.
     */
    @Override
    public View getClickView() {
        return getFacebookLayout();
    }

    @Override
    public View getExpressContainer() {
        return getAdmobLayout();
    }

    @Override
    public void setCoverSize(int width, int height) {
        onCoverSize(width, height);
    }

    /**
     * The portrait flag arrives as isFullAd, and its answer is returned unchanged.
     */
    @Override
    public boolean setPortrait(boolean portrait) {
        return onFullAd(portrait);
    }

    /**
     * The parent's setState calls onAdShown, so a store card's setState((byte) 5) also arrives
     * here, as onAdLoaded(5).
     */
    @Override
    public void onAdShown(byte adType) {
        onAdLoaded(adType);
    }

    @Override
    public void onAdClicked(byte adType) {
        onAdClick(adType);
    }
}
