/*
 * Supplies an inline native ad through BaseAdManager. The constructor stores the context and calls
 * init, which builds the PromoteAdManager whose listener asks for a FunnyAdView and a
 * FunnyAdConfig. FunnyAdView inflates native_ad_layout hidden, shows it once an ad loads and
 * resizes the cover image to the ad's aspect ratio. FunnyAdConfig picks placement ids by whether
 * AdConfigUtils detects the Facebook app, sizes the ad from the screen width and marks it inline.
 * Callers then drive the ad through the inherited showIn, resume and destroy.
 */
package com.dralavia.videodownloaderforinstagram.ads;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cc.promote.ad.AdConfig;
import com.cc.promote.ad.AdViewHolder;
import com.cc.promote.prefs.AdChannelUtils;
import com.cc.promote.utils.SlideShineButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.config.AdConfigUtils;
import com.dralavia.videodownloaderforinstagram.download.ActivityUtils;
import com.dralavia.videodownloaderforinstagram.download.AdManager;
import com.dralavia.videodownloaderforinstagram.download.MediaTools;
import com.dralavia.videodownloaderforinstagram.vo.User;

public class FunnyAdManager extends BaseAdManager {
    public FunnyAdManager(Context context) {
        // Context must be set before init, because init creates no loader while context is null.
        this.context = context;
        init();
    }

    @Override
    public AdViewHolder createAdView() {
        return new FunnyAdView();
    }

    /**
     * Every createAdView call returns a new holder with its own inflated view.
     */
    class FunnyAdView extends AdViewHolder {

        View view = null;
        public FunnyAdView() {
            view = LayoutInflater.from(context).inflate(R.layout.native_ad_layout, null);
            view.setVisibility(View.GONE);
        }

        @Override
        public ImageView getCoverImage() {
            return (ImageView) view.findViewById(R.id.cover_image);
        }

        @Override
        public ImageView getIconImage() {
            return (ImageView) view.findViewById(R.id.icon_image);
        }

        @Override
        public TextView getTitleView() {
            return (TextView) view.findViewById(R.id.title);
        }

        @Override
        public TextView getBodyView() {
            return (TextView) view.findViewById(R.id.body);
        }

        @Override
        public TextView getCallToActionView() {
            return getActionButton();
        }

        public SlideShineButton getActionButton() {
            return (SlideShineButton) view.findViewById(R.id.btn_action);
        }

        @Override
        public View getFacebookLayout() {
            return view.findViewById(R.id.fan_native_layout);
        }

        @Override
        public View getAdmobLayout() {
            return view.findViewById(R.id.admob_native_layout);
        }

        /**
         * Fits the cover image to the width and height the loader reports. Any exception is
         * printed and the cover keeps its earlier layout.
         */
        @Override
        public void onCoverSize(int width, int height) {
            try {
                // A square cover counts as landscape, since only height greater than width is
                // portrait.
                boolean isPortrait = height > width;
                if (isPortrait) {
                    // portrait cover: fixed 150dp height, width keeps the aspect ratio
                    int imageHeight = MediaTools.dpToPx(context, 150.0F);
                    // If dpToPx gives 300 px, a 600x900 cover is laid out 300*(600/900) = 200 px
                    // wide and 300 px high.
                    LinearLayout.LayoutParams para = new LinearLayout.LayoutParams((int) (imageHeight * ((float) width / height)), imageHeight);
                    getCoverImage().setLayoutParams(para);
                } else {
                    // landscape cover: screen width minus 8dp, height keeps the aspect ratio
                    int imageWidth = context.getResources().getDisplayMetrics().widthPixels - MediaTools.dpToPx(context, 8.0F);
                    // With a 1080 px screen and an 8 dp margin of 16 px, a 1200x600 cover gets
                    // 1064 px width and 1064/2.0 = 532 px height.
                    LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(imageWidth, (int) (imageWidth / ((float) width / height)));
                    getCoverImage().setLayoutParams(para);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAdClick(byte adType) {
            // Logged as a native click under FunnyAds, then ActivityUtils marks the launch as
            // external.
            AdManager.logAdEvent(context, adType + "", "Native", "click", "FunnyAds");
            ActivityUtils.markExternalLaunch();
        }

        @Override
        public void onAdLoaded(byte adType) {
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean onFullAd(boolean isFullAd) {
            // Returns true, unlike the card and history holders, which return false.
            return true;
        }

        @Override
        public View getAdView() {
            return view;
        }

        @Override
        public View getAdChoicesView() {
            return view.findViewById(R.id.adchoice);
        }
    }

    /**
     * A new config per call; its methods read the outer context each time they run.
     */
    @Override
    public AdConfig createAdConfig() {
        return new FunnyAdConfig();
    }

    class FunnyAdConfig implements AdConfig{

        @Override
        public String getPromoteId() {
            return AdConfigUtils.isFacebookApp(context) ? "PROMOTE_ID_FUNNY_ALT" : "PROMOTE_ID_FUNNY";
        }

        @Override
        public String getPromoteTagIds() {
            return "";
        }

        @Override
        public String getAdmobAdvancedId() {
            return AdConfigUtils.isFacebookApp(context) ? "ADMOB_UNIT_ID_FUNNY_ADVANCED_ALT" : "ADMOB_UNIT_ID_FUNNY_ADVANCED";
        }

        @Override
        public String getAdmobNativeId() {
            return AdConfigUtils.isFacebookApp(context) ? "ADMOB_UNIT_ID_FUNNY_NATIVE_ALT" : "ADMOB_UNIT_ID_FUNNY_NATIVE";
        }

        @Override
        public String getAdmobInterstitialId() {
            return AdConfigUtils.isFacebookApp(context) ? "" : "ADMOB_UNIT_ID_FUNNY_INTERSTITIAL";
        }

        @Override
        public String getFacebookPlacementId() {
            return "";
        }

        @Override
        public String getAdmobBannerId() {
            return AdConfigUtils.isFacebookApp(context) ? "" : "ADMOB_UNIT_ID_FUNNY_BANNER";
        }

        @Override
        public AdSize getAdSize() {
            // Width in dp minus 32, with height equal to width and a floor of 250. A 360 dp screen
            // gives 328x328, and a 270 dp screen gives 238x250.
            int adWidth = (int) (context.getResources().getDisplayMetrics().widthPixels
                    / context.getResources().getDisplayMetrics().density - 32);
            int adHeight = 250;
            if (adWidth < 250) {
                adHeight = 250;
            } else {
                adHeight = adWidth;
            }
            return new AdSize(adWidth, adHeight);
        }

        @Override
        public boolean isAdEnabled() {
            return !AdManager.isAdError(context);
        }

        @Override
        public boolean isPreloadEnabled() {
            return false;
        }

        @Override
        public boolean isAdmobExtraEnabled() {
            // AdMob extra is on only when there is no ad error and AdConfigUtils does not detect
            // the Facebook app.
            return !AdManager.isAdError(context)
                    && !AdConfigUtils.isFacebookApp(context);
        }

        @Override
        public boolean isMobvistaEnabled() {
            return User.getInstance(context).isEnableMobvista();
        }

        @Override
        public boolean isInlineAd() {
            // Marked inline, unlike the full-card config.
            return true;
        }

        @Override
        public boolean isVideoEnabled() {
            return false;
        }

        @Override
        public String getAdOrder(Context context) {
            // A debug-enabled user with a non-empty stored order overrides the channel default.
            if (User.getInstance(context).isDebugEnable && !TextUtils.isEmpty(User.getInstance(context).getAdOrder())) {
                return User.getInstance(context).getAdOrder();
            }
            return AdChannelUtils.getDefaultAdOrder(context);
        }

        @Override
        public boolean isCompactAd() {
            return false;
        }

        @Override
        public int getRefreshInterval() {
            return -1;
        }

        @Override
        public boolean isTestMode() {
            return false;
        }

        @Override
        public AdRequest.Builder createAdRequestBuilder(Context context) {
            return new AdRequest.Builder();
        }
    }
}
