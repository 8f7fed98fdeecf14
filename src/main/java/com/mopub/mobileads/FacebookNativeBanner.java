/*
 * Turns a native ad from a separate loader into a banner under the CustomEventBanner contract,
 * using the Facebook ads SDK. loadBanner checks the shared AdNetworkManager and the placement id,
 * then starts a FacebookNativeAdLoader with the application context. The loader's update callback
 * stores the FacebookNativeAdData and posts to a main-looper Handler. That posted task builds a
 * 50dp FrameLayout holding the filled layout plus an AdChoicesView positioned by
 * AD_CHOICE_POSITION, then reports it to the listener. A success marks this network as current in
 * the shared manager, which blocks the next load for it. onInvalidate detaches the view, releases
 * the data, and clears context and uiHandler so pending callbacks stop.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cc.promote.AdConstants.AdNetwork;
import com.cc.promote.R;
import com.cc.promote.facebook.FacebookNativeAdData;
import com.cc.promote.facebook.FacebookNativeAdLoader;
import com.cc.promote.manager.AdNetworkManager;
import com.cc.promote.utils.DisplayUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.mopub.common.util.Views;

import java.util.Map;

public class FacebookNativeBanner extends CustomEventBanner {

    /**
     * Server extras key for the placement id; it must be present and non-empty.
     */
    public static final String PLACEMENT_ID_KEY = "placement_id";

    public static int AD_LAYOUT_ID = R.layout.native_admob_banner;

    /**
     * Corner for the AdChoices icon: 0 top-left, 1 or the default -1 top-right, 2 bottom-right, 3
     * bottom-left; other values leave gravity unset.
     */
    public static int AD_CHOICE_POSITION = -1;

    private Context context;
    private CustomEventBannerListener mBannerListener;

    private FacebookNativeAdLoader mFacebookNativeLoader;
    private FacebookNativeAdData mNativeAdData;

    private FrameLayout nativeAdView;

    /**
     * Null either when loadBanner had no context or after onInvalidate; the callbacks treat both
     * cases as a signal to stop.
     */
    private Handler uiHandler;

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener customEventBannerListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        this.context = context;
        this.mBannerListener = customEventBannerListener;

        if (context != null) {
            // With a null context no handler exists, so load callbacks return early and the
            // listener gets no result.
            uiHandler = new Handler(context.getMainLooper());
        }

        // Avoid serving this network twice in a row
        if (AdNetworkManager.getInstance().getCurrentNetwork() == AdNetwork.FAN_NATIVE) {
            // Fails before a loader exists, so no callback can follow.
            mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
            return;
        }

        if (serverExtrasAreValid(serverExtras)) {
            String placementId = serverExtras.get(PLACEMENT_ID_KEY);
            try {
                // Only synchronous exceptions map to NETWORK_NO_FILL; later failures come through
                // loadFailed as INTERNAL_ERROR.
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
        FacebookNativeBannerAdListener listener = new FacebookNativeBannerAdListener();
        mFacebookNativeLoader = new FacebookNativeAdLoader();
        // The application context goes to the loader, while views are still built from the context
        // given to loadBanner.
        mFacebookNativeLoader.load(context.getApplicationContext(), placementId, listener, false, false);
    }

    @Override
    protected void onInvalidate() {
        if (nativeAdView != null) {
            Views.removeFromParent(nativeAdView);
            nativeAdView = null;
        }

        // Release needs both the loader and received data; data is stored only while the adapter
        // is still active.
        if (mFacebookNativeLoader != null && mNativeAdData != null) {
            mFacebookNativeLoader.release(mNativeAdData);
            mNativeAdData = null;
        }

        // Clearing context and uiHandler makes queued Runnables and late callbacks exit without
        // calling the listener.
        mFacebookNativeLoader = null;
        context = null;
        uiHandler = null;
    }

    /**
     * serverExtras must be non-null; a missing key or "" yields false.
     */
    private boolean serverExtrasAreValid(Map<String, String> serverExtras) {
        final String placementId = serverExtras.get(PLACEMENT_ID_KEY);
        return placementId != null && placementId.length() > 0;
    }

    /**
     * Builds the banner view on the main thread and returns null when data, its nativeAd or
     * context is missing, inflation fails, or any later step throws, including the AdChoices
     * setup.
     */
    private View loadFacebookNativeAdView() {
        FrameLayout bannerView = null;
        if (mNativeAdData == null || mNativeAdData.nativeAd == null || context == null) {
            return null;
        }

        NativeAd ad = mNativeAdData.nativeAd;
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
                title.setText(ad.getAdTitle());
            }

            if (desc != null) {
                desc.setText(ad.getAdBody());
            }

            // Only a TextView button receives the ad's call-to-action text; other view types are
            // left as inflated.
            if (callToActionView != null && callToActionView instanceof TextView) {
                ((TextView) callToActionView).setText(ad.getAdCallToAction());
            }

            if (iconImage != null) {
                Bitmap iconBitmap = mNativeAdData.iconBitmap;
                // A recycled bitmap cannot be drawn, so it is handled like a missing icon and the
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

            // Of these callbacks only onAdClicked reaches the banner listener; it goes through the
            // field, so it stays silent once no listener is set.
            ad.setAdListener(new AdListener() {

                @Override
                public void onError(Ad ad, AdError error) {

                }

                @Override
                public void onAdLoaded(Ad ad) {

                }

                @Override
                public void onAdClicked(Ad ad) {
                    if (mBannerListener != null) {
                        mBannerListener.onBannerClicked();
                    }
                }

                @Override
                public void onLoggingImpression(Ad ad) {

                }
            });

            // Full width by a fixed 50dp, for example 150px at density 3.0.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(context, 50.0F));
            nativeAdView.addView(nativeAdLayout, params);

            // The inflated layout is registered, not the wrapper frame, so the AdChoices view
            // added after it lies outside the registered view.
            ad.registerViewForInteraction(nativeAdLayout);

            // AdChoices icon, placed in the corner chosen by AD_CHOICE_POSITION
            AdChoicesView adChoicesView = new AdChoicesView(context, ad, true);

            // 20dp wide, for example 60px at density 3.0, and wrapped in height.
            FrameLayout.LayoutParams choiceslayoutParams = new FrameLayout.LayoutParams(DisplayUtils.dpToPx(context, 20.0F), FrameLayout.LayoutParams.WRAP_CONTENT);

            switch (AD_CHOICE_POSITION) {
                case 0:
                    choiceslayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                    break;
                case -1:
                case 1:
                    // -1 shares the top-right case, so the default needs no setup.
                    choiceslayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
                    break;
                case 2:
                    choiceslayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                    break;
                case 3:
                    choiceslayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                    break;
                // Unmatched values keep the default gravity, which a FrameLayout draws at the top
                // start corner.
                default:
                    break;
            }

            nativeAdView.addView(adChoicesView, choiceslayoutParams);

            // Set only when every step succeeded; any exception above leaves the result null.
            bannerView = nativeAdView;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bannerView;
    }

    /**
     * Moves results onto uiHandler before touching views or the listener, and checks for
     * invalidation both before posting and inside the Runnable, since onInvalidate may run in
     * between.
     */
    private class FacebookNativeBannerAdListener implements FacebookNativeAdLoader.FacebookAdLoadListener {

        @Override
        public void update(FacebookNativeAdData data) {
            if (uiHandler == null || context == null) {
                return;
            }

            // Stored before posting so the Runnable's call to loadFacebookNativeAdView can read
            // it.
            mNativeAdData = data;

            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (uiHandler == null || context == null) {
                        return;
                    }

                    View adView = loadFacebookNativeAdView();

                    if (adView != null) {
                        // Marks this network as current, so the next loadBanner for it fails with
                        // NETWORK_NO_FILL.
                        AdNetworkManager.getInstance().setCurrentNetwork(AdNetwork.FAN_NATIVE);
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
            // After invalidation the failure is dropped rather than reported.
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

    }
}
