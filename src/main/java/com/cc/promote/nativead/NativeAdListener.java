/*
 * Adapts a native-ad card to the base view holder: each of its overrides forwards to one abstract
 * method declared here, so a subclass supplies views and callbacks under these names only. The
 * shown event goes to onAdLoaded and the clicked event to onAdClick, while the click view is the
 * FAN layout and the express container is the AdMob layout.
 */
package com.cc.promote.nativead;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The view holder of a native-ad cache; it answers CardAdController from its own names.
 */
public abstract class NativeAdListener extends com.cc.promote.config.AdViewHolder {

    public abstract ImageView getCoverImage();

    public abstract ImageView getIconImage();

    public abstract TextView getBodyView();

    public abstract TextView getActionView();

    public abstract View getFanNativeLayout();

    public abstract View getAdmobNativeLayout();

    public abstract void adjustLayout(int heightDp, int topMarginDp);

    public abstract void onAdClick(byte adType);

    public abstract void onAdLoaded(byte adType);

    public abstract boolean interceptClick(boolean isFan);

    public abstract View getAdChoiceView();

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
        return getActionView();
    }

    @Override
    public View getAdChoicesView() {
        return getAdChoiceView();
    }

    @Override
    public View getClickView() {
        return getFanNativeLayout();
    }

    @Override
    public View getExpressContainer() {
        return getAdmobNativeLayout();
    }

    /**
     * Width goes in as adjustLayout's first argument and height as its second, both unchanged.
     */
    @Override
    public void setCoverSize(int width, int height) {
        adjustLayout(width, height);
    }

    @Override
    public boolean setPortrait(boolean portrait) {
        // The flag is passed through, and interceptClick's answer is returned as is.
        return interceptClick(portrait);
    }

    @Override
    public void onAdShown(byte adType) {
        onAdLoaded(adType);
    }

    @Override
    public void onAdClicked(byte adType) {
        onAdClick(adType);
    }
}
