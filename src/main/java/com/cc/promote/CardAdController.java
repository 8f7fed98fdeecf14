/*
 * Shows one native ad card inside a caller-supplied container by walking a waterfall of ad
 * sources. show stores the config and view holder, parses an ordered JSON list of source names,
 * and showNextAd starts the loader for the next entry. Each loader clears the previous ad,
 * requests a new one asynchronously, and then either binds it into the holder's views or calls
 * showNextAd again, so failures fall through until one ad binds or the list runs out. The adType
 * field records the current source, and the load and click callbacks return early once it no
 * longer matches. Most binds run through runnables posted to the handler, while pause, resume,
 * clearAds and destroy manage the displayed ad afterwards.
 */
package com.cc.promote;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cc.promote.prefs.AdChannelUtils;
import com.cc.promote.config.AdConfig;
import com.cc.promote.config.AdViewHolder;
import com.cc.promote.facebook.FacebookNativeAdData;
import com.cc.promote.facebook.FacebookNativeAdLoader;
import com.cc.promote.image.NativeAdWrapper;
import com.cc.promote.model.PromoteItem;
import com.cc.promote.utils.AnalyticsTracker;
import com.cc.promote.utils.SlideShineButton;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.mobi.sdk.AD;
import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.Frame;
import com.mobvista.msdk.out.MvNativeHandler;
import com.mobvista.msdk.out.NativeListener;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;

/**
 * One instance drives one container, and show does not reset its state, so fields such as adIndex
 * carry over between calls.
 */
public class CardAdController
{
	/**
	 * The view group that receives the bound ad view; show sets it, and each bind and clearAds
	 * empties it.
	 */
	private ViewGroup container;

	/**
	 * Posts bind and advance steps. It is built in the field initializer with no Looper argument,
	 * so it uses the Looper of the thread that constructs the controller.
	 */
	private final WeakHandler handler = new WeakHandler(this);
	private AdConfig adConfig;
	/**
	 * Each source keeps its loader and its last loaded ad in a pair of fields. clearAds and
	 * destroy release the ad through its own loader only when both fields of the pair are
	 * non-null.
	 */
	private com.cc.promote.loader.NativeAdLoader altLoader;
	private com.cc.promote.loader.NativeAdData altAd;
	private FacebookNativeAdLoader fanLoader;
	private StoreCardManager storeCardManager;
	private FacebookNativeAdData fanAd;
	private com.cc.promote.nativead.NativeAdLoader mobvistaLoader;
	private com.cc.promote.nativead.NativeAdHolder mobvistaAd;
	/**
	 * Copied from the config in show and passed to each loader. When false, the cover view is left
	 * untouched by every bind.
	 */
	private boolean imageEnabled;
	/**
	 * The parsed list of source names. It stays null when the config returns null, an empty string
	 * or text that is not a JSON array, and in that case showNextAd does nothing.
	 */
	private JSONArray adOrder;
	/**
	 * Index of the next entry to try. It is incremented before the entry loads and is never reset
	 * here, so a second show call continues after the entries already used.
	 */
	private int adIndex = 0;
	private NativeExpressAdView expressAdView;
	/**
	 * Code of the source now loading or shown: 1 for both advanced-native entries, 2 for both
	 * express entries, 3 for loadFanBanner, 4 for loadMobvista, 5 for the store card and 6 for
	 * loadAltAd. Asynchronous callbacks compare against it to drop results from a source the
	 * waterfall has already left.
	 */
	private byte adType;
	/**
	 * The last orientation the holder accepted through setPortrait; it starts as landscape.
	 */
	private boolean portrait = false;
	/**
	 * Wrapper views for the two advanced ad formats. They are created at bind time and kept so
	 * that clearAds and destroy can empty them.
	 */
	private NativeAppInstallAdView appInstallView;
	private NativeContentAdView contentAdView;
	private NativeAdWrapper admobNativeAd;
	/**
	 * Supplies every view the card binds into, and receives onAdShown and onAdClicked with the
	 * adType code of the source.
	 */
	private AdViewHolder listener;

	/**
	 * Android throws if a view that already has a parent is added again, so the view is first
	 * detached from its current parent. Null arguments make this a no-op. This lets the holder's
	 * single ad view move between the container and the advanced-ad wrappers.
	 */
	private static void addViewSafely(final ViewGroup viewGroup, final View view) {
		if (viewGroup != null && view != null) {
			if (view.getParent() instanceof ViewGroup) {
				final ViewGroup parent = (ViewGroup) view.getParent();
				parent.removeView(view);
			}
			viewGroup.addView(view);
		}
	}

	/**
	 * Does nothing unless context, container and config are all non-null. State is replaced before
	 * parsing so the waterfall reads the new config, and the first load starts before the optional
	 * preload.
	 */
	public void show(final Context context, final ViewGroup viewGroup,
			final AdConfig config, AdViewHolder adHolder) {
		if (context == null || viewGroup == null || config == null) {
			return;
		}
		adConfig = config;
		imageEnabled = !config.isImageDisabled();
		container = viewGroup;
		listener = adHolder;
		parseAdOrder(context);
		showNextAd(context);
		// Error is caught as well as Exception, so nothing thrown by the preload escapes show. A
		// null id raises a NullPointerException in equals, and that is caught here too.
		try {
			if (AdChannelUtils.shouldPreloadMobvista(context) && config.isMobvistaEnabled()
					&& !config.getMobvistaId().equals("")) {
				com.cc.promote.nativead.NativeAdLoader.preload(config.getMobvistaId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null or empty order string leaves adOrder unchanged. A parse failure is printed and also
	 * leaves it unchanged, because the field is assigned only after the array has been built.
	 */
	private void parseAdOrder(final Context context) {
		final String order = adConfig.getAdOrder(context);
		if (order != null) {
			try {
				if (!order.equals("")) {
					adOrder = new JSONArray(order);
					for (int i = 0; i < adOrder.length(); i++) {
						// Logs each parsed entry name under the CardAds tag.
						Log.e("CardAds", adOrder.getString(i));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Consumes one entry per call and dispatches to its loader. Each loader calls back here when
	 * its source is disabled or fails, so the recursion walks the list until an ad binds or
	 * adIndex reaches the end. Example: with order ["x", "s"] and adIndex 0, "x" matches nothing,
	 * adIndex becomes 1, and the recursive call picks "s", setting adType to 5 and loading the
	 * store card. A further call then returns at the bounds check.
	 */
	private void showNextAd(final Context context) {
		if (context == null || adConfig == null || adOrder == null
				|| adOrder.length() == 0 || adIndex >= adOrder.length()) {
			return;
		}
		try {
			// adIndex advances before dispatch. A loader that fails at once calls back here and
			// therefore reads the following entry instead of retrying this one.
			final String adName = adOrder.getString(adIndex);
			++adIndex;
			Log.e("CardAds", adName);
			if (adName.equals("a-a-h")) {
				adType = 1;
				loadAdmobAdvanced(context, adConfig.getAdmobAdvancedId());
			} else if (adName.equals("a-h")) {
				adType = 2;
				loadAdmobNativeExpress(context, adConfig.getAdmobExpressId());
			} else if (adName.equals("m")) {
				adType = 4;
				loadMobvista(context, adConfig.getMobvistaId());
			} else if (adName.equals("f-h")) {
				adType = 3;
				loadFanBanner(context, adConfig.getFacebookId());
			} else if (adName.equals("a-a-l")) {
				adType = 1;
				loadAdmobAdvanced(context, adConfig.getAdmobAdvancedSecondId());
			} else if (adName.equals("a-r")) {
				adType = 2;
				loadAdmobNativeExpress(context, adConfig.getAdmobExpressSecondId());
			} else if (adName.equals("s")) {
				adType = 5;
				loadStoreCard(context);
			} else if (adName.equals("alt")) {
				adType = 6;
				loadAltAd(context, adConfig.getAltId());
			} else {
				showNextAd(context);
			}
		} catch (Throwable e) {
			// Any Throwable here, including a JSON error while reading the entry, ends this step
			// without advancing to another entry.
			e.printStackTrace();
		}
	}

	/**
	 * Skips to the next entry when this source is disabled or has no placement id. Otherwise it
	 * clears the previous ad and starts an asynchronous load that reports through update or
	 * loadFailed.
	 */
	private void loadFanBanner(final Context context, final String placementID) {
		if (!adConfig.isFacebookEnabled() || TextUtils.isEmpty(placementID)) {
			showNextAd(context);
			return;
		}
		clearAds();
		try {
			fanLoader = new FacebookNativeAdLoader();
			fanLoader.load(context.getApplicationContext(), placementID,
					new FacebookNativeAdLoader.FacebookAdLoadListener() {

						@Override
						public void update(
								final FacebookNativeAdData nativeAd) {
							// A late result that arrives after the waterfall has moved to another
							// source type is dropped.
							if (adType != 3) {
								return;
							}
							if (nativeAd != null) {
								// Stored in the field so that clearAds and destroy can release it
								// through fanLoader.
								fanAd = nativeAd;
								handler.post(new Runnable() {
									@Override
									public void run() {
										// This runs later on the handler thread, so it rechecks
										// that the controller is still reachable and that the
										// stored ad still holds a native ad. If either is gone, it
										// returns without binding or advancing.
										if (handler == null
												|| handler.getOwner() == null
												|| handler.getOwner().fanAd == null
												|| handler.getOwner().fanAd.nativeAd == null) {
											return;
										}
										// A bind that throws returns false, which moves the
										// waterfall on.
										if (!bindFanAd(context, fanAd)) {
											showNextAd(context);
										}
									}
								});
							} else {
								// A load that reports no ad moves on like a failed one.
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (handler.getOwner() != null) {
											showNextAd(context);
										}
									}
								});
							}
						}

						@Override
						public void loadFailed() {
							if (adType != 3 || context == null) {
								return;
							}
							// The failure is posted instead of handled inline, so the advance
							// happens on the handler thread, just like a successful bind.
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (handler == null
											|| handler.getOwner() == null) {
										return;
									}
									showNextAd(context);
								}
							});
						}

					}, imageEnabled, adConfig.getFacebookLoadOption());
		} catch (Throwable e) {
			// A constructor or load call that throws falls through to the next entry at once.
			e.printStackTrace();
			showNextAd(context);
		}
	}

	/**
	 * Fills the holder's views from the loaded ad and moves the holder's ad view into the
	 * container. It returns true only when every step finishes; any Throwable yields false, so the
	 * caller tries the next entry. Views the holder does not supply are skipped.
	 */
	protected boolean bindFanAd(final Context context, final FacebookNativeAdData fanAd) {
		boolean success = false;
		try {
			final NativeAd nativeAd = fanAd.nativeAd;
			final View adView = listener.getAdView();
			final ImageView icon = listener.getIconView();
			if(icon!=null){
				// A cached bitmap that is still usable is shown directly; otherwise the library
				// downloads the icon into the view.
				if(fanAd.iconBitmap!=null && !fanAd.iconBitmap.isRecycled()){
					icon.setImageBitmap(fanAd.iconBitmap);
				}else{
					NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), icon);
				}
			}
			final TextView title = listener.getTitleView();
			if(title!=null){
				title.setText(nativeAd.getAdTitle());
			}
			final TextView subtitle = listener.getSubtitleView();
			if(subtitle!=null){
				final String sub = nativeAd.getAdBody();
				// An empty or missing body hides the subtitle view instead of showing blank text;
				// the call-to-action button below follows the same rule.
				if(sub!=null && !sub.equals("")){
				subtitle.setText(sub);
			}else{
				subtitle.setVisibility(View.GONE);
			}
			}
			final TextView callBtn = listener.getActionButton();
			if(callBtn!=null){
				final String btnText = nativeAd.getAdCallToAction();
				if(btnText!=null && !btnText.equals("")){
					callBtn.setText(btnText);
				}else{
					callBtn.setVisibility(View.GONE);
				}
			}
			final View choiceView = listener.getAdChoicesView();
			if(choiceView!=null){
				choiceView.setVisibility(View.VISIBLE);
				// A tap on the ad choices view opens the library's ad choices page in a browser.
				// If no app can handle the intent, the exception is caught and printed.
				choiceView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try{
							final Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setData(Uri.parse("https://m.facebook.com/ads/ad_choices"));
							context.startActivity(intent);							
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				});
			}
			final ImageView cover = listener.getCoverView();
			if(imageEnabled && cover!=null){
				// This source's cover is always laid out in landscape mode.
				setPortrait(false);
				if(fanAd.coverBitmap!=null && !fanAd.coverBitmap.isRecycled()){
					// The holder gets the cover size before the image is set. The size comes from
					// the cached bitmap or, failing that, from the cover image's reported
					// dimensions.
					listener.setCoverSize(fanAd.coverBitmap.getWidth(), fanAd.coverBitmap.getHeight());
					cover.setImageBitmap(fanAd.coverBitmap);
				}else{
					if(nativeAd.getAdCoverImage()!=null){
						listener.setCoverSize(nativeAd.getAdCoverImage().getWidth(), nativeAd.getAdCoverImage().getHeight());
						NativeAd.downloadAndDisplayImage(nativeAd.getAdCoverImage(), cover);
					}
				}
			}
			// The container is emptied before the ad view is added, so only this card remains in
			// it.
			container.removeAllViews();
			addViewSafely(container, adView);
			// Only the click callback acts, and only while this source is still current; it
			// reports code 3.
			nativeAd.setAdListener(new com.facebook.ads.AdListener() {
				@Override
				public void onError(Ad ad, AdError error) {
				}
				@Override
				public void onAdLoaded(Ad ad) {
				}
				@Override
				public void onAdClicked(Ad ad) {
					if(adType==3){
						Log.e("fan native banner", "onAdClicked");
						if(listener!=null){
							listener.onAdClicked((byte) 3);
						}
					}
				}
				@Override
				public void onLoggingImpression(Ad ad) {
				}
			});

			final View clickBtn = listener.getClickView();
			if(clickBtn!=null){
				clickBtn.setVisibility(View.VISIBLE);
			}
			final View placeholder = listener.getExpressContainer();
			if(placeholder!=null){
				placeholder.setVisibility(View.GONE);
			}
			// The click view becomes the ad's tap target. It is made visible above, and the
			// express container is hidden.
			nativeAd.registerViewForInteraction(clickBtn);
			listener.onAdShown((byte) 3);
			success = true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Skips this entry on API level 18, when the source is disabled, or when the id is empty.
	 * Otherwise it builds a loader that accepts both app-install and content formats. Each loaded
	 * ad is wrapped, its images are loaded, and the bind is posted to the handler.
	 */
	private void loadAdmobAdvanced(final Context context, final String adID) {
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2
				|| !adConfig.isAdmobAdvancedEnabled() || TextUtils.isEmpty(adID)) {
			showNextAd(context);
			return;
		}
		clearAds();
		int placement = adConfig.getAdChoicesPlacement();
		// Any placement other than the four corner constants, for example -1 from the config,
		// falls back to top right.
		if (placement != NativeAdOptions.ADCHOICES_TOP_RIGHT
				&& placement != NativeAdOptions.ADCHOICES_BOTTOM_RIGHT
				&& placement != NativeAdOptions.ADCHOICES_TOP_LEFT
				&& placement != NativeAdOptions.ADCHOICES_BOTTOM_LEFT) {
			placement = NativeAdOptions.ADCHOICES_TOP_RIGHT;
		}
		try {
			AdLoader.Builder builder = new AdLoader.Builder(context, adID)
					.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
						@Override
						public void onAppInstallAdLoaded(
								NativeAppInstallAd ad) {
							if (adType != 1) {
								return;
							}
							// Both wrapper views are emptied before the new ad is handled, which
							// detaches the holder's ad view from any earlier ad.
							if (appInstallView != null) {
								appInstallView.removeAllViews();
							}
							if (contentAdView != null) {
								contentAdView.removeAllViews();
							}
							if (ad == null) {
								showNextAd(context);
							} else {
								// Stored in the field so that the posted bind and clearAds both
								// reach the same wrapper.
								admobNativeAd = new NativeAdWrapper(context,
										ad);
								admobNativeAd
										.loadImages(imageEnabled,
												new NativeAdWrapper.LoadListener() {
													@Override
													public void loadSuccess(
															final NativeAdWrapper wrapper) {
														if (adType != 1) {
															return;
														}
														handler.post(new Runnable() {
															@Override
															public void run() {
																if (handler == null
																		|| handler
																				.getOwner() == null) {
																	return;
																}
																// A fresh wrapper view is created for each bind and
																// kept in the field, so later clears can empty it;
																// the content-ad branch below does the same with
																// contentAdView.
																if (!bindNativeAdView(
																		admobNativeAd,
																		appInstallView = new NativeAppInstallAdView(
																				context))) {
																	showNextAd(context);
																}
															}
														});
													}

													@Override
													public void loadFailed(
															final NativeAdWrapper wrapper) {
														if (adType != 1) {
															return;
														}
														handler.post(new Runnable() {
															@Override
															public void run() {
																if (handler == null
																		|| handler
																				.getOwner() == null) {
																	return;
																}
																showNextAd(context);
															}
														});
													}
												});
							}
						}
					})
					.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
						@Override
						public void onContentAdLoaded(NativeContentAd ad) {
							if (adType != 1) {
								return;
							}
							if (appInstallView != null) {
								appInstallView.removeAllViews();
							}
							if (contentAdView != null) {
								contentAdView.removeAllViews();
							}
							if (ad == null) {
								showNextAd(context);
							} else {
								admobNativeAd = new NativeAdWrapper(context,
										ad);
								admobNativeAd
										.loadImages(imageEnabled,
												new NativeAdWrapper.LoadListener() {
													@Override
													public void loadSuccess(
															final NativeAdWrapper wrapper) {
														if (adType != 1) {
															return;
														}
														handler.post(new Runnable() {
															@Override
															public void run() {
																if (handler == null
																		|| handler
																				.getOwner() == null) {
																	return;
																}
																if (!bindNativeAdView(
																		admobNativeAd,
																		contentAdView = new NativeContentAdView(
																				context))) {
																	showNextAd(context);
																}
															}
														});
													}

													@Override
													public void loadFailed(
															final NativeAdWrapper wrapper) {
														if (adType != 1) {
															return;
														}
														handler.post(new Runnable() {
															@Override
															public void run() {
																if (handler == null
																		|| handler
																				.getOwner() == null) {
																	return;
																}
																showNextAd(context);
															}
														});
													}
												});
							}
						}
					});
			// The shared listener reports leaving the app as a click with code 1. On failure it
			// records the error code with the tracker before advancing. The options request one
			// image, returned as a URL instead of a drawable, in landscape orientation, with the
			// validated ad choices corner.
			builder.withAdListener(new AdListener() {
				@Override
				public void onAdLeftApplication() {
					if (adType != 1) {
						return;
					}
					super.onAdLeftApplication();
					if (listener != null) {
						listener.onAdClicked((byte) 1);
					}
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					if (adType != 1) {
						return;
					}
					super.onAdFailedToLoad(errorCode);
					AnalyticsTracker.getInstance().trackAdLoadFailed(context,
							"Admob Advanced Native", "Error Code:" + errorCode);
					showNextAd(context);
				}
			}).withNativeAdOptions(new NativeAdOptions.Builder()
			// Methods in the NativeAdOptions.Builder class can be
			// used here to specify individual options settings.
					.setRequestMultipleImages(false).setReturnUrlsForImageAssets(true)
					.setAdChoicesPlacement(placement).setImageOrientation(NativeAdOptions.ORIENTATION_LANDSCAPE).build())
					.build()
					.loadAd(new AdRequest.Builder().build());
		} catch (Throwable e) {
			// Any Throwable while building or requesting the ad moves on to the next entry.
			e.printStackTrace();
			showNextAd(context);
		}
	}

	/**
	 * Binds a loaded advanced ad. It fills the holder's text and image views, moves the holder's
	 * ad view inside the given native ad view, registers the asset views for the matching format,
	 * and puts that wrapper into the container. It returns false for null input or when any step
	 * throws, for example when the title, subtitle or action view is missing, since those are used
	 * without null checks.
	 */
	private boolean bindNativeAdView(final NativeAdWrapper ad, final NativeAdView view) {
		boolean success = false;
		if(ad==null || view==null){
			return false;
		}
		try{
			listener.getTitleView().setText(ad.getHeadline());
			listener.getSubtitleView().setText(ad.getBody());
			listener.getActionButton().setText(ad.getCallToAction());
			final Bitmap imageBitmap = ad.getImage();
			final ImageView cover = listener.getCoverView();
			if (imageEnabled && cover != null) {
				if (imageBitmap != null && !imageBitmap.isRecycled()) {
					// Example: a 600x900 image counts as portrait. If the holder refuses the
					// change, portrait stays false and the cover height is set to half the screen
					// width, 540 px on a 1080 px wide display. When portrait was already true, no
					// resize happens.
					final boolean isPortrait = (imageBitmap.getWidth() < imageBitmap.getHeight());
					setPortrait(isPortrait);
					if (isPortrait && portrait == false) {
						final ViewGroup.LayoutParams coverLp = cover.getLayoutParams();
						if (coverLp != null) {
							coverLp.height = (cover.getResources().getDisplayMetrics().widthPixels >> 1);
						}
					}
					listener.setCoverSize(imageBitmap.getWidth(), imageBitmap.getHeight());
					cover.setImageBitmap(imageBitmap);
				} else {
					// Without a usable bitmap, the previous image is cleared so that an old cover
					// does not remain.
					cover.setImageBitmap(null);
				}
			}
			final Bitmap iconBitmap = ad.getIcon();
			final ImageView icon = listener.getIconView();
			if (icon != null) {
				if (iconBitmap != null && !iconBitmap.isRecycled()) {
					icon.setImageBitmap(iconBitmap);
				} else {
					icon.setImageBitmap(null);
				}
			}
			final View choiceView = listener.getAdChoicesView();
			if(choiceView!=null){
				choiceView.setVisibility(View.VISIBLE);
				// The click listener is removed, so this view no longer opens the page that
				// bindFanAd may have set.
				choiceView.setOnClickListener(null);
			}
			// The container and the wrapper are both emptied before the holder's view moves into
			// the wrapper, so the wrapper ends up as the container's only child.
			container.removeAllViews();
			view.removeAllViews();
			addViewSafely(view, listener.getAdView());
			// Asset views are registered on the wrapper before setNativeAd attaches the ad of the
			// matching format.
			if(view instanceof NativeContentAdView){
				final NativeContentAdView contentView = (NativeContentAdView) view;
				contentView.setHeadlineView(listener.getTitleView());
				contentView.setImageView(cover);
				contentView.setBodyView(listener.getSubtitleView());
				contentView.setCallToActionView(listener.getActionButton());
				contentView.setLogoView(icon);
				view.setNativeAd(ad.getContentAd());
			}else if(view instanceof NativeAppInstallAdView){
				final NativeAppInstallAdView appInstallView = (NativeAppInstallAdView) view;
				appInstallView.setHeadlineView(listener.getTitleView());
				appInstallView.setImageView(cover);
				appInstallView.setBodyView(listener.getSubtitleView());
				appInstallView.setCallToActionView(listener.getActionButton());
				appInstallView.setIconView(icon);
				view.setNativeAd(ad.getAppInstallAd());
			}
			addViewSafely(container, view);
			listener.onAdShown((byte) 1);
			final View clickBtn = listener.getClickView();
			if(clickBtn!=null){
				clickBtn.setVisibility(View.VISIBLE);
			}
			final View placeholder = listener.getExpressContainer();
			if(placeholder!=null){
				placeholder.setVisibility(View.GONE);
			}
			success = true;
		}catch(Throwable e){
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Skips when the source is disabled or has no id. Otherwise it creates an express view sized
	 * by the config and loads it with the config's request. The pixel size is computed once here
	 * and reused when the ad arrives.
	 */
	private void loadAdmobNativeExpress(final Context context, final String adID) {
		if (!adConfig.isAdmobExpressEnabled() || TextUtils.isEmpty(adID)) {
			showNextAd(context);
			return;
		}
		clearAds();
		try {
			final int adWidth = adConfig.getAdSize().getWidthInPixels(context);
			final int adHeight = adConfig.getAdSize().getHeightInPixels(context);
			expressAdView = new NativeExpressAdView(
					context.getApplicationContext());
			expressAdView.setAdUnitId(adID);
			expressAdView.setAdSize(adConfig.getAdSize());
			expressAdView.setAdListener(new AdListener() {
				public void onAdClosed() {
					super.onAdClosed();
				}

				// The super call runs before the adType check. The check then drops failures from
				// a source the waterfall has already left.
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					if (adType != 2) {
						return;
					}
					AnalyticsTracker.getInstance().trackAdLoadFailed(context,
							"Admob Native", "Error Code:" + errorCode);
					showNextAd(context);
				}

				public void onAdLeftApplication() {
					super.onAdLeftApplication();
					if (adType != 2) {
						return;
					}
					if (listener != null) {
						listener.onAdClicked((byte) 2);
					}
				}

				public void onAdOpened() {
					super.onAdOpened();
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					if (adType != 2) {
						return;
					}
					container.removeAllViews();

					// Unlike the other formats, this bind runs directly in the listener instead of
					// through the handler. The express container is sized to the ad's pixel size
					// and shown, and the click view is hidden. The express view goes into that
					// container, and the holder's ad view then goes into the main container.
					final ViewGroup containerAdView = (ViewGroup) listener
							.getExpressContainer();
					if (containerAdView != null) {
						containerAdView.removeAllViews();
						final ViewGroup.LayoutParams lp = containerAdView
								.getLayoutParams();
						lp.width = adWidth;
						lp.height = adHeight;
						containerAdView.setLayoutParams(lp);
						containerAdView.setVisibility(View.VISIBLE);
						final View clickBtn = listener.getClickView();
						if (clickBtn != null) {
							clickBtn.setVisibility(View.GONE);
						}
						containerAdView.removeAllViews();
						addViewSafely(containerAdView, expressAdView);
						addViewSafely(container, listener.getAdView());
					}

					listener.onAdShown((byte) 2);
					// Example: an ad size of 960 by 396 pixels yields the detail text Admob Native
					// 960x396.
					final String detail = "Admob Native " + adWidth + "x"
							+ adHeight;
					AnalyticsTracker.getInstance().trackAdLoadSuccess(context,
							detail);
				}
			});
			expressAdView.loadAd(adConfig.getAdRequestBuilder(context).build());
		} catch (Exception e) {
			e.printStackTrace();
			showNextAd(context);
		} catch (Error e) {
			e.printStackTrace();
			showNextAd(context);
		}
	}

	/**
	 * Checks only for a null id, so an empty id is still passed to the loader. Results are stored
	 * and the bind is posted. A null holder makes the bind return false, and the waterfall moves
	 * on.
	 */
	private void loadMobvista(final Context context, final String adID) {
		if (!adConfig.isMobvistaEnabled() || adID == null) {
			showNextAd(context);
			return;
		}
		clearAds();
		try {
			mobvistaLoader = new com.cc.promote.nativead.NativeAdLoader();
			mobvistaLoader.load(context,
					new com.cc.promote.nativead.NativeAdLoader.NativeAdCallback() {
						@Override
						public void update(
								final com.cc.promote.nativead.NativeAdHolder data) {
							if (adType != 4) {
								return;
							}
							mobvistaAd = data;
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (handler == null
											|| handler.getOwner() == null) {
										return;
									}
									if (!bindMobvistaCampaign(mobvistaAd)) {
										showNextAd(context);
									}
								}
							});
						}

						@Override
						public void loadFailed() {
							if (adType != 4 || context == null) {
								return;
							}
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (handler == null
											|| handler.getOwner() == null) {
										return;
									}
									showNextAd(context);
								}
							});
						}

					}, adID, imageEnabled);
		} catch (Exception e) {
			e.printStackTrace();
			showNextAd(context);
		} catch (Error e) {
			e.printStackTrace();
			showNextAd(context);
		}
	}

	/**
	 * Returns false unless the holder, its native handler and its campaign are all present. It
	 * then fills the views, adds the holder's ad view to the container, reports code 4, and
	 * registers the click view for the campaign. Title, subtitle and action views are used without
	 * null checks, so a missing one throws and the result is false.
	 */
	private boolean bindMobvistaCampaign(final com.cc.promote.nativead.NativeAdHolder data) {
		boolean success = false;
		if (data != null) {
			final MvNativeHandler nativeHandler = data.nativeHandler;
			final Campaign ad = data.campaign;
			if (nativeHandler != null && ad != null) {
				try {
					listener.getActionButton().setText(ad.getAdCall());
					listener.getTitleView().setText(ad.getAppName());
					listener.getSubtitleView().setText(ad.getAppDesc());
					final ImageView icon = listener.getIconView();
					if (icon != null) {
						// The icon bitmap is set as it is, so a null bitmap clears the icon.
						icon.setImageBitmap(data.iconBitmap);
					}
					final ImageView cover = listener.getCoverView();
					if (imageEnabled && cover != null) {
						setPortrait(false);
						if (data.coverBitmap != null && !data.coverBitmap.isRecycled()) {
							listener.setCoverSize(data.coverBitmap.getWidth(), data.coverBitmap.getHeight());
							cover.setImageBitmap(data.coverBitmap);
						}
					}
					final View clickBtn = listener.getClickView();
					if(clickBtn!=null){
						clickBtn.setVisibility(View.VISIBLE);
					}
					final View placeholder = listener.getExpressContainer();
					if(placeholder!=null){
						placeholder.setVisibility(View.GONE);
					}
					final View choiceView = listener.getAdChoicesView();
					if(choiceView!=null){
						choiceView.setVisibility(View.VISIBLE);
						choiceView.setOnClickListener(null);
					}
					container.removeAllViews();
					addViewSafely(container, listener.getAdView());
					listener.onAdShown((byte) 4);
					// Only onAdClick acts; it reports code 4 while this source is still current.
					nativeHandler
							.setAdListener(new NativeListener.NativeAdListener() {
								@Override
								public void onAdLoaded(List<Campaign> campaigns, int template) {
								}
								@Override
								public void onAdFramesLoaded(List<Frame> frames) {
								}
								@Override
								public void onAdLoadError(String message) {
								}
								@Override
								public void onAdClick(Campaign campaign) {
									if(adType==4){
										Log.e("Mobvista Native", "onAdClicked");
										if(listener!=null){
											listener.onAdClicked((byte) 4);
										}
									}
								}
							});
					nativeHandler.registerView(listener.getClickView(), data.campaign);
					success = true;
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		return success;
	}

	/**
	 * Skips when the source is disabled or has no id. The loader's callbacks store the ad and post
	 * a bind that uses the localized install string as button text. They post an advance on
	 * failure and forward clicks as code 6.
	 */
	private void loadAltAd(final Context context, final String unitId) {
		if (!adConfig.isAltEnabled() || TextUtils.isEmpty(unitId)) {
			showNextAd(context);
			return;
		}
		clearAds();
		try {
			altLoader = new com.cc.promote.loader.NativeAdLoader();
			altLoader.loadAd(context, unitId,
					new com.cc.promote.loader.NativeAdLoader.AdCallback() {

						@Override
						public void update(
								final com.cc.promote.loader.NativeAdData data) {
							if (adType != 6) {
								return;
							}
							altAd = data;
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (handler == null
											|| handler.getOwner() == null) {
										return;
									}
									if (!bindMobiAd(altAd,
											context.getString(R.string.install))) {
										showNextAd(context);
									}
								}
							});
						}

						@Override
						public void loadFailed() {
							if (adType != 6 || context == null) {
								return;
							}
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (handler == null
											|| handler.getOwner() == null) {
										return;
									}
									showNextAd(context);
								}
							});
						}

						@Override
						public void onShowed() {
						}

						@Override
						public void onClicked() {
							if(adType!=6){
								return;
							}
							if (listener != null) {
								listener.onAdClicked((byte) 6);
							}
						}
					}, imageEnabled);
		} catch (Exception e) {
			e.printStackTrace();
			showNextAd(context);
		} catch (Error e) {
			e.printStackTrace();
			showNextAd(context);
		}
	}

	/**
	 * Expects a non-null data argument. It returns false when the contained ad is null or any step
	 * throws. The button text comes from the caller, not the ad, and registerViewForInteraction
	 * makes the holder's click view the ad's tap target.
	 */
	private boolean bindMobiAd(
			final com.cc.promote.loader.NativeAdData data, final String buttonText) {
		boolean success = false;
		final AD ad = data.ad;
		if (ad != null) {
			try {
				final TextView callBtn = listener.getActionButton();
				if (callBtn != null) {
					callBtn.setText(buttonText);
				}
				final TextView title = listener.getTitleView();
				title.setText(ad.getTitle());
				final TextView subtitle = listener.getSubtitleView();
				subtitle.setText(ad.getDesc());
				// 图标
				final ImageView iconView = listener.getIconView();
				if (iconView != null) {
					iconView.setImageBitmap(data.icon);
				}
				// 封面
				final ImageView cover = listener.getCoverView();
				if (imageEnabled && cover != null) {
					setPortrait(false);
					if (data.cover != null && !data.cover.isRecycled()) {
						listener.setCoverSize(data.cover.getWidth(), data.cover.getHeight());
						cover.setImageBitmap(data.cover);
					}
				}
				// 点击按钮
				final View clickBtn = listener.getClickView();
				if(clickBtn!=null){
					clickBtn.setVisibility(View.VISIBLE);
				}
				final View placeholder = listener.getExpressContainer();
				if(placeholder!=null){
					placeholder.setVisibility(View.GONE);
				}
				final View choiceView = listener.getAdChoicesView();
				if(choiceView!=null){
					choiceView.setVisibility(View.VISIBLE);
					choiceView.setOnClickListener(null);
				}
				container.removeAllViews();
				addViewSafely(container, listener.getAdView());
				listener.onAdShown((byte) 6);
				data.nativeAd.registerViewForInteraction(data.ad,
						listener.getClickView());
				success = true;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return success;
	}

	/**
	 * Clears the current ad even when the store card is disabled. It then reuses the manager after
	 * releasing its bitmaps from the holder, or creates a new one. Only a successful bindAd ends
	 * the method; every other path advances the waterfall.
	 */
	private void loadStoreCard(final Context context) {
		clearAds();
		if (adConfig.isStoreCardEnabled()) {
			if (storeCardManager != null) {
				storeCardManager.releaseBitmaps(listener);
			} else {
				storeCardManager = new StoreCardManager();
			}
			final String promoteList = AdChannelUtils.getPromoteList(context);
			// When the promotion list is empty, the store card is disabled or no item can be
			// bound, the waterfall moves on to the next entry.
			if (!promoteList.equals("")) {
				storeCardManager
						.setListener(new StoreCardManager.AdClickListener() {
							@Override
							public void onAdClick(
									final PromoteItem item) {
								if(adType!=5){
									return;
								}
								if (item != null) {
									try {
										// The market URL is first opened in the store app package.
										// If that throws, the same URL is opened with no package
										// set, so any app that handles it can open it.
										Intent intent = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse(item.marketUrl));
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.setPackage("com.android.vending");
										context.startActivity(intent);
									} catch (Exception e) {
										e.printStackTrace();
										Intent intent = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse(item.marketUrl));
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										// With no app at all for the URL, nothing opens.
										try {
											context.startActivity(intent);
										} catch (Exception e2) {
											e2.printStackTrace();
										}
									}
								}
								// The click is reported with code 5 even when the item is null.
								listener.onAdClicked((byte) 5);
							}
						});
				// The store card is laid out in landscape before binding.
				setPortrait(false);
				if (storeCardManager.bindAd(context, promoteList, container,
						listener)) {
					return;
				}
			}
		}
		showNextAd(context);
	}

	/**
	 * Pauses the express view and an action button of the shine type. If this is called before
	 * show, listener is null, and the resulting NullPointerException is caught by the Exception
	 * handler.
	 */
	public void pause() {
		if(expressAdView!=null){
			expressAdView.pause();
		}
		try {
			if (listener.getActionButton() != null
					&& listener.getActionButton() instanceof SlideShineButton) {
				((SlideShineButton) listener.getActionButton()).pause();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors pause for the same two targets.
	 */
	public void resume() {
		if(expressAdView!=null){
			expressAdView.resume();
		}
		try {
			if (listener.getActionButton() != null
					&& listener.getActionButton() instanceof SlideShineButton) {
				((SlideShineButton) listener.getActionButton()).resume();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes pending posted binds first so none runs on released views, then releases every ad
	 * resource. Nulling adConfig makes any later showNextAd return at once, and listener is nulled
	 * too, so nothing displays until show supplies new ones.
	 */
	public void destroy() {
		handler.removeCallbacksAndMessages(null);
		if (appInstallView != null) {
			appInstallView.removeAllViews();
			appInstallView = null;
		}
		if (contentAdView != null) {
			contentAdView.removeAllViews();
			contentAdView = null;
		}
		if (admobNativeAd != null) {
			admobNativeAd.release();
			admobNativeAd = null;
		}
		if (storeCardManager != null) {
			storeCardManager.releaseBitmaps(listener);
		}
		// The store card manager keeps its instance. Loader and ad pairs are released only when
		// both fields are set.
		if (fanLoader != null && fanAd != null) {
			fanLoader.release(fanAd);
			fanLoader = null;
			fanAd = null;
		}
		if (expressAdView != null) {
			expressAdView.setAdListener(null);
			expressAdView.destroy();
			expressAdView = null;
		}
		if (mobvistaLoader != null && mobvistaAd != null) {
			mobvistaLoader.release(mobvistaAd);
			mobvistaAd = null;
			mobvistaLoader = null;
		}
		if (altLoader != null && altAd != null) {
			altLoader.release(altAd);
			altAd = null;
			altLoader = null;
		}
		if (adConfig != null) {
			adConfig = null;
		}
		if(listener!=null){
			listener = null;
		}
	}

	/**
	 * Called before every source load. It cancels pending posts so an earlier source's bind cannot
	 * run, empties the container, and releases the previous source's views and ads. Unlike
	 * destroy, it keeps the config, the holder and the store card manager.
	 */
	public void clearAds(){
		handler.removeCallbacksAndMessages(null);
		if(container!=null){
			container.removeAllViews();
		}
		if (fanLoader != null && fanAd != null) {
			fanLoader.release(fanAd);
			fanLoader = null;
			fanAd = null;
		}
		if (expressAdView != null) {
			expressAdView.setAdListener(null);
			expressAdView.destroy();
			expressAdView = null;
		}
		if (appInstallView != null) {
			appInstallView.removeAllViews();
			appInstallView = null;
		}
		if (contentAdView != null) {
			contentAdView.removeAllViews();
			contentAdView = null;
		}
		if (admobNativeAd != null) {
			admobNativeAd.release();
			admobNativeAd = null;
		}
		if (mobvistaLoader != null && mobvistaAd != null) {
			mobvistaLoader.release(mobvistaAd);
			mobvistaAd = null;
			mobvistaLoader = null;
		}
		if (altLoader != null && altAd != null) {
			altLoader.release(altAd);
			altAd = null;
			altLoader = null;
		}	
	}

	/**
	 * Asks the holder to switch orientation only when the value changes, and records the new value
	 * only if the holder reports success. Example: with portrait false and flag true, a holder
	 * that returns false leaves portrait false, and bindNativeAdView then resizes the cover.
	 */
	private void setPortrait(final boolean flag) {
		if(listener!=null && flag!=portrait){
			if(listener.setPortrait(flag)){
				portrait = flag;
			}
		}
	}

	/**
	 * A handler that holds its controller weakly. getOwner returns null once the controller has
	 * been collected, and the posted runnables check it before they touch the card.
	 */
	private static class WeakHandler extends Handler {
		private WeakReference<CardAdController> owner;

		public WeakHandler(CardAdController owner) {
			this.owner = new WeakReference<CardAdController>(owner);
		}

		public CardAdController getOwner() {
			return owner.get();
		}
	}

}
