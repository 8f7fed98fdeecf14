/*
 * Turns a native ad from a separate loader into a banner under the CustomEventBanner contract,
 * using a Mobvista MvNativeHandler and Campaign. loadBanner checks the shared AdNetworkManager and
 * the placement id, then starts a NativeAdLoader with the application context. The loader's update
 * callback stores the NativeAdHolder and posts to a main-looper Handler. That posted task fills
 * the layout from the campaign, registers it with the handler and reports a 50dp FrameLayout to
 * the listener. A success records this network as current in the shared manager, blocking its next
 * load. onInvalidate detaches the view, releases the holder, and clears context and uiHandler; a
 * holder that arrives after that is released at once.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cc.promote.AdConstants.AdNetwork;
import com.cc.promote.R;
import com.cc.promote.manager.AdNetworkManager;
import com.cc.promote.nativead.NativeAdHolder;
import com.cc.promote.nativead.NativeAdLoader;
import com.cc.promote.utils.DisplayUtils;
import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.Frame;
import com.mobvista.msdk.out.MvNativeHandler;
import com.mobvista.msdk.out.NativeListener;
import com.mopub.common.util.Views;

import java.util.List;
import java.util.Map;

public class MobvistaNativeBanner extends CustomEventBanner {

    /**
     * Server extras key for the placement id; it is accepted only when present and non-empty.
     */
    public static final String PLACEMENT_ID_KEY = "mobvista_id";
    /**
     * Static and mutable, shared by every instance; missing admob_native_* views in the layout are
     * simply skipped.
     */
    public static int AD_LAYOUT_ID = R.layout.native_admob_banner;

    private Context context;
    private CustomEventBannerListener mBannerListener;

    private NativeAdLoader mNativeAdLoader;
    private NativeAdHolder mNativeAdData;
    private FrameLayout nativeAdView;
    /**
     * Null either when loadBanner had no context or after onInvalidate; the callbacks check for
     * this before and after posting.
     */
    private Handler uiHandler;

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener customEventBannerListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        this.context = context;
        this.mBannerListener = customEventBannerListener;

        if (context != null) {
            uiHandler = new Handler(context.getMainLooper());
        }

        // Avoid serving this network twice in a row
        if (AdNetworkManager.getInstance().getCurrentNetwork() == AdNetwork.MOBVISTA_NATIVE) {
            // Fails before a loader is created, so no callback can follow.
            mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
            return;
        }

        if (serverExtrasAreValid(serverExtras)) {
            String placementId = serverExtras.get(PLACEMENT_ID_KEY);
            try {
                // Synchronous exceptions map to NETWORK_NO_FILL; failures reported later arrive as
                // INTERNAL_ERROR through loadFailed.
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
        MobvistaNativeBannerAdListener listener = new MobvistaNativeBannerAdListener();
        mNativeAdLoader = new NativeAdLoader();
        // Unlike the other loaders, the listener comes before the placement id in this call.
        mNativeAdLoader.load(context.getApplicationContext(), listener, placementId, false);
    }

    @Override
    protected void onInvalidate() {
        if (nativeAdView != null) {
            Views.removeFromParent(nativeAdView);
            nativeAdView = null;
        }

        // Release needs both fields; a holder delivered after invalidation is released inside
        // update instead.
        if (mNativeAdLoader != null && mNativeAdData != null) {
            mNativeAdLoader.release(mNativeAdData);
            mNativeAdData = null;
        }

        // Nulling these makes posted Runnables and later callbacks return without calling the
        // listener.
        mNativeAdLoader = null;
        context = null;
        uiHandler = null;
    }

    /**
     * serverExtras must be non-null; a missing key or "" fails.
     */
    private boolean serverExtrasAreValid(Map<String, String> serverExtras) {
        final String placementId = serverExtras.get(PLACEMENT_ID_KEY);
        return placementId != null && placementId.length() > 0;
    }

    /**
     * Builds the banner on the main thread and returns null when the holder's handler, its
     * campaign or context is missing, when inflation fails, or when any filling step throws.
     */
    private View loadMobvistaNativeAdView() {
        FrameLayout bannerView = null;
        Campaign campaign = mNativeAdData.campaign;
        if (mNativeAdData == null || mNativeAdData.nativeHandler == null || context == null || campaign == null) {
            return null;
        }

        MvNativeHandler nativeHandler = mNativeAdData.nativeHandler;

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
                title.setText(campaign.getAppName());
            }

            if (desc != null) {
                desc.setText(campaign.getAppDesc());
            }

            // Only a TextView button gets the campaign's call-to-action text.
            if (callToActionView != null && callToActionView instanceof TextView) {
                ((TextView) callToActionView).setText(campaign.getAdCall());
            }

            if (iconImage != null) {
                Bitmap iconBitmap = mNativeAdData.iconBitmap;
                // A recycled bitmap cannot be drawn, so it is treated as no icon and the ImageView
                // is hidden.
                if (iconBitmap != null && !iconBitmap.isRecycled()) {
                    iconImage.setImageBitmap(iconBitmap);
                    if (iconImage.getVisibility() != View.VISIBLE) {
                        iconImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    iconImage.setVisibility(View.GONE);
                }
            }

            // This listener replaces whatever listener the handler had; only onAdClick is
            // forwarded to the banner listener.
            nativeHandler.setAdListener(new NativeListener.NativeAdListener() {
                @Override
                public void onAdLoaded(List<Campaign> campaigns, int i) {

                }

                @Override
                public void onAdLoadError(String s) {

                }

                @Override
                public void onAdClick(Campaign campaign) {
                    if (mBannerListener != null) {
                        mBannerListener.onBannerClicked();
                    }
                }

                @Override
                public void onAdFramesLoaded(List<Frame> list) {

                }
            });

            // Full width by a fixed 50dp, for example 150px at density 3.0.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(context, 50.0F));
            nativeAdView.addView(nativeAdLayout, params);

            // The inflated layout and the same campaign that supplied the text are what get
            // registered with the handler.
            nativeHandler.registerView(nativeAdLayout, campaign);

            // Reached only when nothing above threw, so any exception leaves the result null.
            bannerView = nativeAdView;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bannerView;
    }

    private class MobvistaNativeBannerAdListener implements NativeAdLoader.NativeAdCallback {

        @Override
        public void update(NativeAdHolder data) {
            if (uiHandler == null || context == null) {
                // Invalidated while loading: the holder is released here, as onInvalidate would.
                new NativeAdLoader().release(data);
                return;
            }

            // Stored before posting so the Runnable can read it; the holder is then owned here
            // until onInvalidate releases it.
            mNativeAdData = data;

            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (uiHandler == null || context == null) {
                        return;
                    }

                    View adView = loadMobvistaNativeAdView();

                    if (adView != null) {
                        // Marks this network as current, which makes the next loadBanner for it
                        // fail immediately.
                        AdNetworkManager.getInstance().setCurrentNetwork(AdNetwork.MOBVISTA_NATIVE);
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
            // After invalidation the failure is dropped rather than reported to the listener.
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
