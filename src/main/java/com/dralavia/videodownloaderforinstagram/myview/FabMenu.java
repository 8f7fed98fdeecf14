/*
 * Fills a container with mini floating-action-button menu items and animates them in or out.
 * showMenu inflates share, repost and image items, plus a video item when menuType is 1, adds them
 * in that order and then staggers their entrance. hideMenu fades the whole container and clears
 * its children when the fade ends. toggleMenu treats "container has children" as the open state,
 * so the container should hold nothing but these items. Every item sends clicks to the one
 * listener passed in, which can tell items apart by the view id set on each.
 */
package com.dralavia.videodownloaderforinstagram.myview;

import android.content.Context;
import android.graphics.Typeface;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralavia.videodownloaderforinstagram.R;

public class FabMenu {
    private Context context;
    private ViewGroup container;
    private View.OnClickListener itemClickListener;
    private int menuType;


    public FabMenu(Context context, ViewGroup container, int menuType, View.OnClickListener itemClickListener) {
        this.context = context;
        this.container = container;
        this.itemClickListener = itemClickListener;
        this.menuType = menuType;
    }

    public void showMenu() {
        // Restores full opacity, because hideMenu leaves the container at alpha 0 after its fade.
        ViewCompat.setAlpha(container, 1.0f);
        View vShare = createMenuItem(R.id.download_share, R.drawable.ic_share_white_24dp, context.getString(R.string.history_item_share));
        View vRepost = createMenuItem(R.id.download_repost, R.drawable.ic_repeat_white_24dp,  context.getString(R.string.menu_item_Repost));
        View vImg = createMenuItem(R.id.download_img, R.drawable.ic_image_48px, context.getString(R.string.menu_item_Download_img));
        View vVideo = null;
        // menu type 1 also offers a video download item
        if (menuType == 1) {
            vVideo =  createMenuItem(R.id.download_video, R.drawable.ic_videocam_48px, context.getString(R.string.menu_item_Download_video));
        }
        container.addView(vShare);
        container.addView(vRepost);
        container.addView(vImg);
        if (menuType == 1 && vVideo != null) {
            container.addView(vVideo);
        }

        animateChildren();
    }

    /**
     * Button and label start fully transparent, and animateItem later raises both to alpha 1. The
     * id set on the root is the id the shared click listener sees on the clicked view.
     */
    private View createMenuItem(int id, int iconRes, String title) {
        ViewGroup endViewGroup = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.fab_menu_item_end, null, false);
        endViewGroup.setId(id);
        FloatingActionButton fButton = (FloatingActionButton) endViewGroup.findViewById(R.id.mini_fab);
        CardView cardView = (CardView) endViewGroup.findViewById(R.id.card_view);
        TextView textView = (TextView) endViewGroup.findViewById(R.id.title_view);
        ViewCompat.setAlpha(fButton, 0.0f);
        ViewCompat.setAlpha(cardView, 0.0f);
        cardView.setCardBackgroundColor(context.getResources().getColor(R.color.white));
        textView.setText(title);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextColor(context.getResources().getColor(R.color.gray));
        fButton.setImageResource(iconRes);
        endViewGroup.setOnClickListener(itemClickListener);
        return endViewGroup;
    }

    /**
     * Children are removed only in onAnimationEnd, so during the fade toggleMenu still sees items
     * and calls hideMenu again rather than showMenu.
     */
    public void hideMenu() {
        ViewCompat.animate(container)
                .setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime))
                .alpha(0f)
                .setInterpolator(new android.support.v4.view.animation.FastOutLinearInInterpolator())
                .setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(View view) {
                        super.onAnimationStart(view);
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        super.onAnimationEnd(view);
                        container.removeAllViews();
                    }
                }).start();
    }

    public void animateChildren() {
        final int childCount = container.getChildCount();
        for (int i = childCount - 1; i >= 0; i--) {
            final View child = container.getChildAt(i);
            View fab = child.findViewById(R.id.mini_fab);
            // The delay index counts from the last child. With four items, i=3 gets index 0 and
            // starts at once, and i=0 gets index 3 and starts 3*4*16 = 192 ms later.
            animateItem(fab, Math.abs((childCount - 1) - i));
            View cardView = child.findViewById(R.id.card_view);
            if (cardView != null) {
                animateItem(cardView, Math.abs((childCount - 1) - i));
            }
        }
    }

    /**
     * Starts the view at quarter scale and shifted down by the keyline_1 dimension, then animates
     * to full scale and full opacity. Because the shift is added to the current translationY and
     * later undone by translationYBy, the view ends where it began once the animation completes.
     */
    private void animateItem(View view, int index) {
        float elevation = context.getResources().getDimensionPixelSize(R.dimen.keyline_1);
        ViewCompat.setScaleX(view, 0.25f);
        ViewCompat.setScaleY(view, 0.25f);
        ViewCompat.setTranslationY(view, ViewCompat.getTranslationY(view) + elevation);
        ViewCompat.animate(view)
                .setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime))
                .scaleX(1f)
                .scaleY(1f)
                .translationYBy(-elevation)
                .alpha(1f)
                .setStartDelay((index * 4 * 16))
                .setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator())
                .setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(View view) {
                        super.onAnimationStart(view);
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        super.onAnimationEnd(view);
                    }
                }).start();
    }

    public void toggleMenu() {
        if(container != null){
            if (container.getChildCount() != 0) {
                hideMenu();
            } else {
                showMenu();
            }
        }

    }

}
