/*
 * Turns a native ad from a separate loader into a banner under the CustomEventBanner contract.
 * loadBanner checks the shared AdNetworkManager and the server placement id, then starts a
 * NativeAdLoader. The loader's callback stores the returned NativeAdData, sends an analytics
 * event, and posts to a main-looper Handler. That posted task inflates AD_LAYOUT_ID, fills it and
 * hands a 50dp-tall FrameLayout to the listener. On success the shared manager records this
 * network, so the next loadBanner for it fails at once with no fill. onInvalidate detaches the
 * view, releases the ad data and nulls context and uiHandler, which every posted step checks so
 * late results are dropped.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cc.promote.AdConstants.AdNetwork;
import com.cc.promote.R;
import com.cc.promote.loader.NativeAdData;
import com.cc.promote.loader.NativeAdLoader;
import com.cc.promote.manager.AdNetworkManager;
import com.cc.promote.utils.AnalyticsTracker;
import com.cc.promote.utils.DisplayUtils;
import com.mobi.sdk.AD;
import com.mopub.common.util.Views;

import java.util.Map;

public class AltamobNativeBanner extends CustomEventBanner {

    /**
     * Server extras key for the placement id; serverExtrasAreValid accepts it only when present
     * and non-empty.
     */
    public static final String PLACEMENT_ID_KEY = "altamob_id";
    /**
     * Static and mutable, so changing it affects every later load; views with the admob_native_*
     * ids are filled, and any id the layout lacks is simply skipped.
     */
    public static int AD_LAYOUT_ID = R.layout.native_admob_banner;

    private Context context;
    private CustomEventBannerListener mBannerListener;

    private NativeAdLoader mNativeAdLoader;
    private NativeAdData mNativeAdData;
    private FrameLayout nativeAdView;
    /**
     * Built on the context's main looper; a null value means either no context was given or
     * onInvalidate ran, and the callbacks treat both as a signal to stop.
     */
    private Handler uiHandler;

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener customEventBannerListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        this.context = context;
        this.mBannerListener = customEventBannerListener;

        if (context != null) {
            // With a null context uiHandler stays null, so update and loadFailed return early and
            // the listener is never called back.
            uiHandler = new Handler(context.getMainLooper());
        }

        // Avoid serving this network twice in a row
        if (AdNetworkManager.getInstance().getCurrentNetwork() == AdNetwork.ALTAMOB) {
            // Fails before any loader is created, so no later callback can follow this result.
            mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
            return;
        }

        if (serverExtrasAreValid(serverExtras)) {
            String placementId = serverExtras.get(PLACEMENT_ID_KEY);
            try {
                // Only exceptions thrown while starting the load map to NETWORK_NO_FILL; failures
                // reported later arrive through loadFailed as INTERNAL_ERROR.
                loadAd(context, placementId);
            } catch (Exception e) {
                e.printStackTrace();
                mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
            }
        } else {
            mBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    private void loadAd(Context context, String placementId) {
        AltamobNativeBannerAdListener listener = new AltamobNativeBannerAdListener();
        // A fresh loader per request; keeping it in the field lets onInvalidate release the ad
        // data through the same loader.
        mNativeAdLoader = new NativeAdLoader();
        mNativeAdLoader.loadAd(context, placementId, listener, false);
    }

    private boolean localExtrasAreValid(Map<String, Object> localExtras) {
        final Object width = localExtras.get("com_mopub_ad_width");
        final Object height = localExtras.get("com_mopub_ad_height");

        return (width instanceof Integer) && (height instanceof Integer);
    }

    @Override
    protected void onInvalidate() {
        if (nativeAdView != null) {
            Views.removeFromParent(nativeAdView);
            nativeAdView = null;
        }

        // Release needs both fields; data that arrives after invalidation is dropped in update
        // before it is stored, so it is never released here.
        if (mNativeAdLoader != null && mNativeAdData != null) {
            mNativeAdLoader.release(mNativeAdData);
            mNativeAdData = null;
        }

        // Nulling context and uiHandler is what makes already-posted Runnables and late callbacks
        // return without touching the listener.
        mNativeAdLoader = null;
        context = null;
        uiHandler = null;
    }

    /**
     * serverExtras itself must be non-null; a missing key or "" fails, while "123" passes.
     */
    private boolean serverExtrasAreValid(Map<String, String> serverExtras) {
        final String placementId = serverExtras.get(PLACEMENT_ID_KEY);
        return placementId != null && placementId.length() > 0;
    }

    /**
     * Runs on the main thread and returns null when the data, its nativeAd or context is missing,
     * when inflation fails, or when any filling step throws.
     */
    private View loadNativeAdView() {
        FrameLayout altamobNativeBannerView = null;
        if (mNativeAdData == null || mNativeAdData.nativeAd == null || context == null) {
            return null;
        }

        // Text comes from the ad field while registration below uses nativeAd, so both must be
        // populated.
        AD ad = mNativeAdData.ad;
        nativeAdView = new FrameLayout(context);

        View nativeAdLayout = null;
        try {
            nativeAdLayout = LayoutInflater.from(context).inflate(AD_LAYOUT_ID, null, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (nativeAdLayout == null) {
            return null;
        }

        try {
            TextView title = (TextView) nativeAdLayout.findViewById(R.id.admob_native_title);
            TextView desc = (TextView) nativeAdLayout.findViewById(R.id.admob_native_desc);
            View callToActionView = nativeAdLayout.findViewById(R.id.admob_native_btn);
            ImageView iconImage = (ImageView) nativeAdLayout.findViewById(R.id.admob_native_icon);

            if (title != null) {
                title.setText(ad.getTitle());
            }

            if (desc != null) {
                desc.setText(ad.getDesc());
            }

            // Any view type may serve as the button, but only a TextView gets a label, and that
            // label is the localized install string rather than text from the ad.
            if (callToActionView != null && callToActionView instanceof TextView) {
                ((TextView) callToActionView).setText(context.getString(R.string.install));
            }

            if (iconImage != null) {
                Bitmap iconBitmap = mNativeAdData.icon;
                // A recycled bitmap cannot be drawn, so it is treated like a missing icon and the
                // ImageView is hidden.
                if (iconBitmap != null && !iconBitmap.isRecycled()) {
                    iconImage.setImageBitmap(iconBitmap);
                    if (iconImage.getVisibility() != View.VISIBLE) {
                        iconImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    iconImage.setVisibility(View.GONE);
                }
            }

            // Full width by a fixed 50dp; on a screen with density 3.0, dpToPx gives 150px.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(context, 50.0F));
            nativeAdView.addView(nativeAdLayout, params);

            // The inflated layout, not the wrapper frame, is what gets registered for interaction.
            mNativeAdData.nativeAd.registerViewForInteraction(mNativeAdData.ad, nativeAdLayout);

            // Reached only after every step succeeds, so any exception above leaves the result
            // null.
            altamobNativeBannerView = nativeAdView;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return altamobNativeBannerView;
    }

    /**
     * One analytics event per delivered ad, keyed by package name, or by the title when the
     * package name is null or empty.
     */
    private void gaAdInfo() {
        if (mNativeAdData == null) {
            return;
        }

        AD ad = mNativeAdData.ad;
        if (ad == null) {
            return;
        }

        if (!TextUtils.isEmpty(ad.getPackage_name())) {
            AnalyticsTracker.getInstance().trackAltamob(context, ad.getPackage_name());
        } else {
            AnalyticsTracker.getInstance().trackAltamob(context, ad.getTitle());
        }
    }

    /**
     * update and loadFailed move onto uiHandler before touching views or the listener, and
     * re-check the invalidation fields inside the Runnable because onInvalidate may run between
     * posting and running.
     */
    private class AltamobNativeBannerAdListener implements NativeAdLoader.AdCallback {

        @Override
        public void update(NativeAdData data) {
            if (uiHandler == null || context == null) {
                return;
            }

            // Stored before posting so that loadNativeAdView can read it; the analytics call runs
            // on whatever thread delivered this callback.
            mNativeAdData = data;

            gaAdInfo();

            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (uiHandler == null || context == null) {
                        return;
                    }

                    View adView = loadNativeAdView();

                    if (adView != null) {
                        // Recording this network here is what makes the next loadBanner for it
                        // fail immediately.
                        AdNetworkManager.getInstance().setCurrentNetwork(AdNetwork.ALTAMOB);
                        if (mBannerListener != null) {
                            mBannerListener.onBannerLoaded(adView);
                        }
                    } else {
                        if (mBannerListener != null) {
                            mBannerListener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
                        }
                    }

                }

            });
        }

        @Override
        public void loadFailed() {
            if (uiHandler == null || context == null) {
                return;
            }

            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (uiHandler == null || context == null) {
                        return;
                    }

                    if (mBannerListener != null) {
                        mBannerListener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
                    }
                }

            });

        }

        @Override
        public void onClicked() {
            // Clicks and showings pass straight through as onBannerClicked and onBannerExpanded,
            // without the invalidation check.
            if (mBannerListener != null) {
                mBannerListener.onBannerClicked();
            }
        }

        @Override
        public void onShowed() {
            if (mBannerListener != null) {
                mBannerListener.onBannerExpanded();
            }
        }
    }
}
