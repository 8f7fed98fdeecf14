/*
 * Builds and supervises one card display at a time. Each show call clears any earlier controller
 * and timer, builds a fresh holder and config from the listener, and gives a CardAdController an
 * adapter holder. It then arms a timeout on the main thread. The adapter forwards every view query
 * and event to the listener's holder, and its onAdShown also sets the shown flag and cancels the
 * timer. So the timeout runnable reports failure only when no card was shown first. The fields
 * shown, controller and the timer are shared by show, destroy and those callbacks.
 */
package com.cc.promote;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cc.promote.ad.AdConfig;
import com.cc.promote.ad.AdViewHolder;
import com.cc.promote.effects.AdEffect;

import java.util.List;

/**
 * Shows one full-screen promotion card: it builds the holder and config from its listener, runs
 * the card waterfall into the given container and gives up when nothing is shown in time. What
 * happens is told to the state listener.
 */
public class PromoteAdManager {

    public interface PromoteAdManagerListener {
        AdViewHolder createAdView();

        AdConfig createAdConfig();

        /**
         * Milliseconds to wait for a card.
         */
        int getTimeout();

        List<AdEffect> getEffects();
    }

    public interface AdStateListener {
        /**
         * The card was used (clicked), so its screen can close.
         */
        void onAdClosed();

        void onAdShown();

        /**
         * No card could be shown before the timeout.
         */
        void onAdFailed();
    }

    private final Context context;
    private final PromoteAdManagerListener listener;
    /**
     * Bound to the main looper, so the timeout runs on the main thread whichever thread called
     * show.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CardAdController controller;
    private AdStateListener stateListener;
    /**
     * Reset by each show and set only by the adapter's onAdShown. The timeout reads it to decide
     * whether to report failure.
     */
    private boolean shown;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (!shown) {
                // destroy runs before onAdFailed, so the controller is already released when the
                // listener hears of the failure.
                destroy();
                if (stateListener != null) {
                    stateListener.onAdFailed();
                }
            }
        }
    };

    public PromoteAdManager(Context context, PromoteAdManagerListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setAdStateListener(AdStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void show(FrameLayout container) {
        // Clears the previous run first. Without this, a second show would leave an older timeout
        // queued, because postDelayed adds the same runnable again.
        destroy();
        shown = false;
        final AdViewHolder holder = listener.createAdView();
        controller = new CardAdController();
        // The adapter sits between the controller and the listener's holder so the manager can
        // react to onAdShown and onAdClicked. Every view getter is a plain pass-through.
        controller.show(context, container, listener.createAdConfig(), new com.cc.promote.config.AdViewHolder() {
            @Override
            public View getAdView() {
                return holder.getAdView();
            }

            @Override
            public ImageView getIconView() {
                return holder.getIconView();
            }

            @Override
            public ImageView getCoverView() {
                return holder.getCoverView();
            }

            @Override
            public TextView getTitleView() {
                return holder.getTitleView();
            }

            @Override
            public TextView getSubtitleView() {
                return holder.getSubtitleView();
            }

            @Override
            public TextView getActionButton() {
                return holder.getActionButton();
            }

            @Override
            public View getAdChoicesView() {
                return holder.getAdChoicesView();
            }

            @Override
            public View getClickView() {
                return holder.getClickView();
            }

            @Override
            public View getExpressContainer() {
                return holder.getExpressContainer();
            }

            @Override
            public void setCoverSize(int width, int height) {
                holder.setCoverSize(width, height);
            }

            @Override
            public boolean setPortrait(boolean portrait) {
                return holder.setPortrait(portrait);
            }

            @Override
            public void onAdShown(byte adType) {
                holder.onAdShown(adType);
                // The holder hears of the card first. Then the flag is set and the timer is
                // cancelled, and only after that is the state listener told.
                shown = true;
                handler.removeCallbacks(timeout);
                if (stateListener != null) {
                    stateListener.onAdShown();
                }
            }

            @Override
            public void onAdClicked(byte adType) {
                holder.onAdClicked(adType);
                if (stateListener != null) {
                    stateListener.onAdClosed();
                }
            }
        });
        // Posted after controller.show. If a card is shown during that call, this timeout still
        // fires, but it does nothing because shown is already true. With getTimeout() = 5000,
        // failure is reported 5 s after show unless a card appears first.
        handler.postDelayed(timeout, listener.getTimeout());
    }

    public void resume() {
        if (controller != null) {
            controller.resume();
        }
    }

    /**
     * Can be called more than once; once controller is null, a later call only removes the timer.
     * It leaves shown and the state listener unchanged.
     */
    public void destroy() {
        handler.removeCallbacks(timeout);
        if (controller != null) {
            controller.destroy();
            controller = null;
        }
    }
}
