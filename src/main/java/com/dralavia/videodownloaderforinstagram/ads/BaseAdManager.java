/*
 * Wraps one PromoteAdManager whose listener passes view and config creation to the abstract
 * createAdView and createAdConfig, so a subclass supplies only those two. A subclass must set
 * context before calling init. After that, resume, showIn and destroy hand off to the loader and
 * do nothing while it is null.
 */
package com.dralavia.videodownloaderforinstagram.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.cc.promote.PromoteAdManager;
import com.cc.promote.ad.AdConfig;
import com.cc.promote.ad.AdViewHolder;
import com.cc.promote.effects.AdEffect;

import java.util.List;

public abstract class BaseAdManager {
    /**
     * Timeout in milliseconds, handed to the loader through getTimeout; 60000 is one minute.
     */
    protected int loadTimeout = 60000;
    protected Context context;

    public PromoteAdManager adLoader;

    public void init() {
        // The guard makes repeated init calls keep the first loader. A null context leaves
        // adLoader null, so every later call becomes a no-op.
        if (adLoader == null && context != null) {
            adLoader = new PromoteAdManager(context, new PromoteAdManager.PromoteAdManagerListener() {
                @Override
                public AdViewHolder createAdView() {
                    return BaseAdManager.this.createAdView();
                }

                @Override
                public AdConfig createAdConfig() {
                    return BaseAdManager.this.createAdConfig();
                }

                @Override
                public int getTimeout() {
                    return loadTimeout;
                }

                @Override
                public List<AdEffect> getEffects() {
                    // Null here means the loader is given no effects.
                    return null;
                }
            });
        }
    }

    public abstract AdViewHolder createAdView();

    public abstract AdConfig createAdConfig();

    public void resume() {
        if (adLoader != null) {
            adLoader.resume();
        }
    }

    public void showIn(FrameLayout container) {
        if (adLoader != null) {
            adLoader.show(container);
        }
    }

    public void destroy() {
        if (adLoader != null) {
            adLoader.destroy();
        }
    }
}
