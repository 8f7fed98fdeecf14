/*
 * Turns a Google Mobile Ads native ad into a MoPub custom banner. loadBanner screens the request
 * and starts an AdLoader. The inner listener wraps whichever native ad arrives in a
 * NativeAdWrapper and asks it to load the icon. When the icon load reports back, work is posted to
 * the main looper, where loadAdmobNativeAdView inflates the layout, binds the ad fields and
 * reports loaded or failed to the MoPub listener. onInvalidate removes the view, releases the
 * wrapper and nulls context and handler, which the ad-loaded and icon callbacks check so that late
 * callbacks are dropped.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cc.promote.AdConstants.AdNetwork;
import com.cc.promote.R;
import com.cc.promote.manager.AdNetworkManager;
import com.cc.promote.image.NativeAdWrapper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.mopub.common.util.Views;

import java.util.Map;

public class AdmobNativeBanner extends CustomEventBanner {
    /**
     * Key read from serverExtras for the ad unit id; a missing or empty value fails the banner
     * with ADAPTER_CONFIGURATION_ERROR.
     */
    public static final String AD_UNIT_ID_KEY = "adUnitID";
    /**
     * Mutable static, so a change affects every later load; views missing from this layout are
     * skipped during binding rather than failing.
     */
    public static int AD_LAYOUT_ID = R.layout.native_admob_banner;
    /**
     * The default of -1 matches none of the four NativeAdOptions corners, so loadAd falls back to
     * top right; setting ADCHOICES_BOTTOM_LEFT, for example, uses that corner.
     */
    public static int AD_CHOICE_POSITION = -1;

    /**
     * Set by the format-specific loaded callbacks, read by loadAdmobNativeAdView, and released in
     * onInvalidate.
     */
    private NativeAdWrapper customAdmobNativeAd;
    /**
     * Stays null when there is no context or after invalidation, and the listener then ignores
     * loaded and icon callbacks.
     */
    private Handler uiHandler;
    private CustomEventBannerListener mBannerListener;
    private NativeAdView adView;
    private Context context;

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener bannerListener, Map<String, Object> localExtras,
                              Map<String, String> serverExtras) {

        this.mBannerListener = bannerListener;
        this.context = context;
        if(context != null) {
            // Without a context no handler is made, so the loaded callbacks later return early.
            this.uiHandler = new Handler(context.getMainLooper());
        }
        //Skip the admob native banner if it is the network that was shown last
        if(AdNetworkManager.getInstance().getCurrentNetwork() == AdNetwork.ADMOB_NATIVE) {
            // Reported as a plain no fill, so the skip looks like any other empty response to the
            // caller.
            this.mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
            return;
        }
        //Not supported on Android 4.3
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
            return;
        }
        // A null serverExtras leaves adUnitId null, which TextUtils.isEmpty treats the same as an
        // empty id.
        String adUnitId = null;
        if(serverExtras != null) {
            adUnitId = serverExtras.get(AD_UNIT_ID_KEY);
        }
        if (TextUtils.isEmpty(adUnitId)) {
            mBannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        // Any exception from building or starting the loader is reported as no fill instead of
        // escaping to the caller.
        try {
            loadAd(context,adUnitId);
        } catch (Exception e) {
            e.printStackTrace();
            mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    protected void onInvalidate() {
        if (adView != null) {
            Views.removeFromParent(adView);
            adView = null;
        }

        // The wrapper is released before its reference is dropped.
        if(customAdmobNativeAd != null) {
            customAdmobNativeAd.release();
        }
        customAdmobNativeAd = null;
        // Clearing context and uiHandler is the signal the listener checks to ignore callbacks
        // that arrive after invalidation.
        context = null;
        uiHandler = null;
    }


    private void loadAd(Context context,String adUnitId) {
        // One listener serves both native formats, the general ad events, and the wrapper's icon
        // result.
        AdmobAdvancedNativeAdListener listener = new AdmobAdvancedNativeAdListener();
        int adChoicesViewPosition = AD_CHOICE_POSITION;
        if(AD_CHOICE_POSITION != NativeAdOptions.ADCHOICES_BOTTOM_LEFT
                && AD_CHOICE_POSITION != NativeAdOptions.ADCHOICES_BOTTOM_RIGHT
                && AD_CHOICE_POSITION != NativeAdOptions.ADCHOICES_TOP_LEFT
                && AD_CHOICE_POSITION != NativeAdOptions.ADCHOICES_TOP_RIGHT) {
            adChoicesViewPosition = NativeAdOptions.ADCHOICES_TOP_RIGHT;
        }

        // With returnUrlsForImageAssets set, the SDK hands back image URLs rather than loaded
        // images, which is why the icon is fetched through the wrapper before any view is built.
        AdLoader adLoader = new AdLoader.Builder(context,adUnitId)
                .forAppInstallAd(listener)
                .forContentAd(listener)
                .withAdListener(listener)
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .setReturnUrlsForImageAssets(true)
                        .setRequestMultipleImages(false)
                        .setAdChoicesPlacement(adChoicesViewPosition)
                        .build())
                .build();
        // Asynchronous; the outcome arrives only through the listener callbacks.
        adLoader.loadAd(new AdRequest.Builder()
                .build());
    }

    /**
     * Runs on the main thread from the posted runnable and returns null on every failure path,
     * which the caller reports as INTERNAL_ERROR. The adView field is assigned before inflation,
     * so onInvalidate can still find it even when this returns null.
     */
    private NativeAdView loadAdmobNativeAdView() {
        if (customAdmobNativeAd != null && context != null &&
                (customAdmobNativeAd.getAppInstallAd() != null
                        || customAdmobNativeAd.getContentAd() != null)) {
            // If both ad types were present, the app-install form would win.
            adView = (customAdmobNativeAd.getAppInstallAd() != null ? new NativeAppInstallAdView(context)
                    : new NativeContentAdView(context));
            //If the layout can't be inflated, return null so the banner fails
            View bannerView = null;
            try {
                LayoutInflater inflater = LayoutInflater.from(context);
                // Not attached here; the banner is added to adView only after all fields are
                // bound.
                bannerView = inflater.inflate(AD_LAYOUT_ID, adView, false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (bannerView == null) {
                return null;
            }

            TextView adTitle = (TextView) bannerView.findViewById(R.id.admob_native_title);
            TextView adContent = (TextView) bannerView.findViewById(R.id.admob_native_desc);
            View adActionButton = bannerView.findViewById(R.id.admob_native_btn);
            ImageView adIconImg = (ImageView) bannerView.findViewById(R.id.admob_native_icon);
            ImageView adSign = (ImageView) bannerView.findViewById(R.id.admob_native_ad_sign);

            if(adSign != null) {
                adSign.setVisibility(View.VISIBLE);
            }

            try {
                if (adTitle != null) {
                    adTitle.setText(customAdmobNativeAd.getHeadline());
                }

                if (adContent != null) {
                    adContent.setText(customAdmobNativeAd.getBody());
                }

                if (adActionButton != null) {
                    // Only a TextView receives the call-to-action text; any other view keeps its
                    // layout content.
                    if (adActionButton instanceof TextView) {
                        ((TextView) adActionButton).setText(customAdmobNativeAd.getCallToAction());
                    }
                }
                if (adIconImg != null) {
                    Bitmap logo = customAdmobNativeAd.getIcon();
                    // A recycled bitmap cannot be drawn, so that case hides the icon just like a
                    // missing one.
                    if (logo != null && !logo.isRecycled()) {
                        adIconImg.setImageBitmap(logo);
                        if (adIconImg.getVisibility() != View.VISIBLE) {
                            adIconImg.setVisibility(View.VISIBLE);
                        }
                    }else {
                        if(adIconImg.getVisibility() == View.VISIBLE) {
                            adIconImg.setVisibility(View.GONE);
                        }
                    }
                }

                if (adView instanceof NativeContentAdView) {
                    NativeContentAdView contentView = (NativeContentAdView) adView;
                    if (adTitle != null) {
                        contentView.setHeadlineView(adTitle);
                    }
                    if (adContent != null) {
                        contentView.setBodyView(adContent);
                    }

                    // The whole inflated banner is registered as the call-to-action, so a tap
                    // anywhere on it counts as a click.
                    contentView.setCallToActionView(bannerView);

                    if (adIconImg != null) {
                        // Content ads expose a logo rather than an app icon, so the icon view is
                        // used for the logo slot.
                        contentView.setLogoView(adIconImg);
                    }

                    adView.setNativeAd(customAdmobNativeAd.getContentAd());
                } else {
                    NativeAppInstallAdView appinstallView = (NativeAppInstallAdView) adView;
                    if (adTitle != null) {
                        appinstallView.setHeadlineView(adTitle);
                    }
                    if (adContent != null) {
                        appinstallView.setBodyView(adContent);
                    }

                    appinstallView.setCallToActionView(bannerView);

                    if (adIconImg != null) {
                        appinstallView.setIconView(adIconImg);
                    }

                    adView.setNativeAd(customAdmobNativeAd.getAppInstallAd());
                }

                adView.addView(bannerView);
                return adView;
            } catch (Exception e) {
                //Binding failed, the banner is reported as failed
            }
        }

        return null;
    }

    /**
     * Receives the AdLoader's native ad and lifecycle events and the wrapper's icon result, all
     * sharing the outer instance's fields.
     */
    private class AdmobAdvancedNativeAdListener extends AdListener implements
            NativeAdWrapper.LoadListener,
            NativeAppInstallAd.OnAppInstallAdLoadedListener,
            NativeContentAd.OnContentAdLoadedListener{

        @Override
        public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
            if(uiHandler == null || context == null) {
                return;
            }

            // The context null check above matters because the wrapper is built from it.
            customAdmobNativeAd = new NativeAdWrapper(context,ad);
            // The wrapper reports back to loadSuccess or loadFailed on this same listener.
            customAdmobNativeAd.loadIcon(this);
        }

        @Override
        public void onContentAdLoaded(NativeContentAd ad) {
            if(uiHandler == null || context == null) {
                return;
            }
            customAdmobNativeAd = new NativeAdWrapper(context,ad);
            customAdmobNativeAd.loadIcon(this);
        }

        /**
         * Left empty because the result is handled in the format-specific callbacks.
         */
        @Override
        public void onAdLoaded() {
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // The SDK error code is discarded; every load failure is reported as no fill.
            if(mBannerListener != null) {
                mBannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
            }
        }

        @Override
        public void onAdOpened() {
        }

        @Override
        public void onAdLeftApplication() {
            if(mBannerListener != null) {
                mBannerListener.onLeaveApplication();
            }
        }

        @Override
        public void loadSuccess(NativeAdWrapper adWrapper) {
            // Checked both before posting and inside the runnable, since invalidation can run
            // between the post and its execution.
            if(uiHandler == null || context == null) {
                return;
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(uiHandler == null || context == null) {
                        return;
                    }

                    NativeAdView adView = loadAdmobNativeAdView();
                    if(adView != null) {
                        // Recording this network makes the next loadBanner answer no fill, so this
                        // adapter does not fill twice in a row.
                        AdNetworkManager.getInstance().setCurrentNetwork(AdNetwork.ADMOB_NATIVE);
                        if(mBannerListener != null) {
                            mBannerListener.onBannerLoaded(adView);
                        }
                    }else {
                        if(mBannerListener != null) {
                            mBannerListener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
                        }
                    }
                }
            });
        }

        @Override
        public void loadFailed(NativeAdWrapper adWrapper) {
            if(uiHandler == null || context == null) {
                return;
            }

            // A failed icon load fails the whole banner, even though the native ad itself loaded.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(uiHandler == null || context == null) {
                        return;
                    }
                    if(mBannerListener != null) {
                        mBannerListener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
                    }
                }
            });
        }
    }
}
