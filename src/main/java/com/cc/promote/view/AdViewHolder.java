package com.cc.promote.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views StoreCardManager binds a promoted app into.
 */
public abstract class AdViewHolder {

    public abstract View getAdView();

    public abstract View getAdLayout();

    public abstract TextView getTitleView();

    public abstract TextView getDescriptionView();

    public abstract TextView getActionView();

    /**
     * A "new" badge, or null.
     */
    public abstract View getNewAdBadge();

    public abstract ImageView getIconView();

    public abstract ImageView getCoverView();

    /**
     * Called with the ad type once the card is complete.
     */
    public abstract void setState(byte state);
}
