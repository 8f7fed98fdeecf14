package com.cc.promote.config;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views CardAdController binds every network into, and what it tells the holder.
 */
public abstract class AdViewHolder extends com.cc.promote.view.AdViewHolder {

    public abstract View getAdView();

    public abstract ImageView getIconView();

    public abstract ImageView getCoverView();

    public abstract TextView getTitleView();

    public abstract TextView getSubtitleView();

    public abstract TextView getActionButton();

    public abstract View getAdChoicesView();

    /**
     * The view a native ad registers its clicks on.
     */
    public abstract View getClickView();

    /**
     * The ViewGroup that receives an express ad view.
     */
    public abstract View getExpressContainer();

    public abstract void setCoverSize(int width, int height);

    /**
     * Returns whether the holder took the change.
     */
    public abstract boolean setPortrait(boolean portrait);

    public abstract void onAdShown(byte adType);

    public abstract void onAdClicked(byte adType);

    @Override
    public View getAdLayout() {
        return getClickView();
    }

    @Override
    public TextView getDescriptionView() {
        return getSubtitleView();
    }

    @Override
    public TextView getActionView() {
        return getActionButton();
    }

    @Override
    public View getNewAdBadge() {
        return null;
    }

    @Override
    public void setState(byte state) {
        onAdShown(state);
    }
}
