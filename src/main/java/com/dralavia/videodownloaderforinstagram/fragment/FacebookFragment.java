/*
 * Hosts the mobile Facebook site in a WebView inside a tab fragment and turns video links found
 * there into downloads. The fragment switches among a help screen, the browser and a network-error
 * overlay: callers set pageState and call showCurrentState, which finds and wires each screen's
 * views the first time it is shown. pageState is saved with the instance state and restored when
 * the view is made again. Video links reach downloadVideo from URL overrides, loaded resources and
 * a JavaScript bridge, and are queued through one Handler; WebView's own download callback goes
 * straight to the download helper. Lifecycle callbacks pause, resume and finally destroy the
 * WebView, and an EventBus event can bring back the help screen.
 */
package com.dralavia.videodownloaderforinstagram.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cc.promote.mobvista.MobvistaHelper;

import com.bumptech.glide.Glide;
import com.orhanobut.logger.Logger;
import com.dralavia.videodownloaderforinstagram.MainTabActivity;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.activity.FunnyAdActivity;
import com.dralavia.videodownloaderforinstagram.common.BrowserConfig;
import com.dralavia.videodownloaderforinstagram.download.ActivityUtils;
import com.dralavia.videodownloaderforinstagram.download.AdConfig;
import com.dralavia.videodownloaderforinstagram.download.AdManager;
import com.dralavia.videodownloaderforinstagram.download.CrashLogUtil;
import com.dralavia.videodownloaderforinstagram.download.DownloadManagerHelper;
import com.dralavia.videodownloaderforinstagram.download.GaTracker;
import com.dralavia.videodownloaderforinstagram.download.MediaFileUtils;
import com.dralavia.videodownloaderforinstagram.download.MediaTools;
import com.dralavia.videodownloaderforinstagram.event.HowToEvent;
import com.dralavia.videodownloaderforinstagram.vo.User;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment for the Facebook tab; it is its own click listener for the login, navigation-bar,
 * refresh and settings buttons, and onClick tells them apart by view id.
 */
public class FacebookFragment extends Fragment implements View.OnClickListener {

    /**
     * Layout inflated in onCreateView; every view lookup in the state methods searches it, and
     * showCurrentState only reports an error while it is null.
     */
    private View rootView;

    private ScrollView helpLayout;
    private Button loginButton;

    private RelativeLayout webViewLayout;
    private ProgressBar progressBar;
    private LinearLayout networkErrorLayout;
    private ImageView navBackIcon;
    private ImageView navForwardIcon;

    /**
     * Page states. 0, the field's default, means no state has been chosen yet, and
     * showCurrentState then picks help or web from the stored user flag.
     */
    private final int STATE_HELP = 1;
    private final int STATE_WEB = 2;
    private final int STATE_ERROR = 3;
    /**
     * Current screen; written under "state" in onSaveInstanceState and read back in onCreateView
     * only when non-zero.
     */
    private int pageState;

    /**
     * Menu item id of the animated icon, matched in onOptionsItemSelected.
     */
    private final int MENU_LIGHT_HOUSE = 1;
    /**
     * Frame animation taken from the icon's drawable in onCreateOptionsMenu; it stays null until
     * the menu is built, so the start and stop helpers check it first.
     */
    private AnimationDrawable lightAnimation;

    private WebView webView;
    private final String FACEBOOK_URL = "https://m.facebook.com";
    /**
     * Set true by every onResume; onPause sets it false only while a page is still loading, so the
     * next onResume reloads that page. Example: pause at progress 40 gives false, resume reloads,
     * and the flag is true again.
     */
    private boolean needsReload;
    /**
     * Message what 1 carries a download link in obj. The download is started with the current page
     * URL and title, and the first one also stores the user flag that later makes showCurrentState
     * open straight to the browser.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String downloadLink = msg.obj.toString();
                    // An empty link is ignored, so no download and no flag change.
                    if (!TextUtils.isEmpty(downloadLink)) {
                        DownloadManagerHelper.getInstance().download(getContext(), downloadLink, webView.getUrl(), webView.getTitle());
                        if (!User.getInstance(getContext()).isHasShowFacebookVideoDialog()) {
                            User.getInstance(getContext()).setHasShowFacebookVideoDialog(true);
                            User.getInstance(getContext()).save(getContext());
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Builds the fragment with its tab index stored in the arguments under "index".
     */
    public static FacebookFragment newInstance(int index) {

        FacebookFragment fb = new FacebookFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        fb.setArguments(args);

        return fb;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called at all, so the icon and log-out items
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view.
        rootView = inflater.inflate(R.layout.fragment_facebook, null);
        // The view can be made again for the same fragment, which stays registered until onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        if (savedInstanceState != null) {
            int state = savedInstanceState.getInt("state");
            // A stored 0 is treated as no state, so showCurrentState chooses again from the user
            // flag.
            if (state != 0) {
                pageState = state;
            }
        }
        // Shows help, web or error right away, building only the views that state needs.
        showCurrentState();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the current screen across recreation; the WebView itself is not saved and is built
        // anew.
        outState.putInt("state", pageState);
    }

    /**
     * Central dispatcher: every state change sets pageState and then calls this. Without a view or
     * an attached activity it reports which one is missing and leaves the screen unchanged.
     */
    private void showCurrentState() {
        if (rootView == null || getActivity() == null) {
            ActivityUtils.reportError(getActivity(), rootView == null ? "facebook fragment view=null" : "facebook getActivity = null");
            return;
        }

        // A user who already has a Facebook download (flag set in the handler) opens to the
        // browser; others see the help screen first.
        if (pageState == 0) {
            if (User.getInstance(getContext()).isHasShowFacebookVideoDialog()) {
                pageState = STATE_WEB;
            } else {
                pageState = STATE_HELP;
            }
        }
        switch (pageState) {
            case STATE_HELP:
                showHelpState();
                break;
            case STATE_WEB:
                showWebState();
                break;
            case STATE_ERROR:
                // An error state restored after a rotation has no WebView yet; the web state
                // under the overlay creates it, as before the rotation.
                if (webView == null) {
                    showWebState();
                }
                // The error overlay is made visible on top of the web layout, not in place of it.
                showErrorState();
                break;
        }
    }

    /**
     * The first call finds the layouts, wires the login button, loads the four help images with
     * Glide and highlights three titles. Later calls only change visibility. If the web state came
     * first, loginButton is still null, so the setup still runs once here.
     */
    private void showHelpState() {
        if (helpLayout == null || webViewLayout == null || loginButton == null) {
            helpLayout = (ScrollView) rootView.findViewById(R.id.help_layout);
            webViewLayout = (RelativeLayout) rootView.findViewById(R.id.web_view_layout);
            loginButton = (Button) rootView.findViewById(R.id.login_facebook);
            loginButton.setOnClickListener(this);
            ImageView imageView = (ImageView) rootView.findViewById(R.id.facebook_help_1_image);
            Glide.with(this)
                    .load(R.drawable.facebook_help_1)
                    .into(imageView);

            imageView = (ImageView) rootView.findViewById(R.id.facebook_help_2_image);
            Glide.with(this)
                    .load(R.drawable.facebook_help_2)
                    .into(imageView);

            imageView = (ImageView) rootView.findViewById(R.id.facebook_help_3_image);
            Glide.with(this)
                    .load(R.drawable.facebook_help_3)
                    .into(imageView);

            imageView = (ImageView) rootView.findViewById(R.id.facebook_help_4_image);
            Glide.with(this)
                    .load(R.drawable.facebook_help_4)
                    .into(imageView);

            TextView title = (TextView) rootView.findViewById(R.id.facebook_help_1_title);
            // Each title is built from its message with the upper-cased label of a button or tab
            // put in and highlighted.
            setHighlightedText(title, R.string.facebook_help_1, R.string.login_facebook);

            title = (TextView) rootView.findViewById(R.id.facebook_help_2_title);
            setHighlightedText(title, R.string.facebook_help_2, R.string.facebook_help_2_sub);

            title = (TextView) rootView.findViewById(R.id.facebook_help_4_title);
            setHighlightedText(title, R.string.facebook_help_4, R.string.nav_download);
        }

        // Help hides the browser entirely; the menu is rebuilt so the log-out item is dropped.
        helpLayout.setVisibility(View.VISIBLE);
        webViewLayout.setVisibility(View.GONE);
        invalidateOptionsMenu();
    }

    /**
     * Formats messageRes with the upper-cased playRes text as its argument, then colours and bolds
     * the first place that text appears. Example: a label "Login" becomes "LOGIN", and in "Tap
     * LOGIN to start" the spans cover characters 4 to 9.
     */
    private void setHighlightedText(TextView textView, int messageRes, int playRes) {
        try {
            String play = getString(playRes).toUpperCase();
            String message = getString(messageRes, play);
            final SpannableString boldSpanStr = new SpannableString(message);
            // The label is used as a regular expression, so characters such as "(" or "." in it
            // change what matches or throw, and the catch below then falls back to plain text.
            Pattern pattern = Pattern.compile(play);
            Matcher matcher = pattern.matcher(message);
            if (matcher.find()) {
                boldSpanStr.setSpan(new ForegroundColorSpan(Color.parseColor("#01579B")), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                boldSpanStr.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);    // 粗体显示
                textView.setText(boldSpanStr);
            } else {
                textView.setText(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback shows the same formatted message with no spans.
            textView.setText(getString(messageRes, getString(playRes).toUpperCase()));
        }
    }

    /**
     * Builds the WebView only when it or the layouts are missing. Later calls just show the web
     * layout, hide help and the error overlay, wire the navigation bar and rebuild the menu.
     */
    private void showWebState() {
        if (helpLayout == null || webViewLayout == null || webView == null) {
            helpLayout = (ScrollView) rootView.findViewById(R.id.help_layout);
            webViewLayout = (RelativeLayout) rootView.findViewById(R.id.web_view_layout);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
            RelativeLayout webViewContainer = (RelativeLayout) rootView.findViewById(R.id.web_view_container);
            // The WebView is made in code and added to web_view_container to fill it;
            // destroyWebView later removes it from that parent.
            webView = new WebView(getContext());
            webView.setVerticalScrollBarEnabled(false);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(lp);
            webViewContainer.addView(webView);
            // Software rendering is switched on only for API 16; failures here are ignored.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            // Exposes JavascriptBridge to page scripts as FBDownloader, so they can call
            // FBDownloader.processVideo(link, type).
            webView.addJavascriptInterface(new JavascriptBridge(), "FBDownloader");
            try {
                settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            } catch (Exception e) {
                e.printStackTrace();
            }

            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);

            CrashLogUtil.writeLog(getContext(), "really user agent = " + settings.getUserAgentString());
            Logger.d("really user agent = " + settings.getUserAgentString());
            String userAgent = settings.getUserAgentString();
            if (!TextUtils.isEmpty(userAgent)) {
                // Lazy match up to the first "; ". Example: "(Linux; Android 7.0; Nexus 5X ...)"
                // gives group "7.0", and "Android 7.0" is replaced with "Android 2.2".
                Pattern pattern = Pattern.compile("Android (.*?); ");
                Matcher m = pattern.matcher(userAgent);
                if (m.find()) {
                    String androidRaw = "Android " + m.group(1);
                    userAgent = userAgent.replace(androidRaw, "Android 2.2");
                }

                // Same rewrite for the engine token: "AppleWebKit/537.36 (KHTML" matches up to the
                // space, and "AppleWebKit/537.36" becomes "AppleWebKit/533.1".
                Pattern webKitPattern = Pattern.compile("AppleWebKit/(.*?) ");
                Matcher webKitMatcher = webKitPattern.matcher(userAgent);
                if (webKitMatcher.find()) {
                    String webKitRaw = "AppleWebKit/" + webKitMatcher.group(1);
                    userAgent = userAgent.replace(webKitRaw, "AppleWebKit/533.1");
                }
            }

            // The rewritten agent is kept only if it is non-empty and still has both markers in
            // any letter case; otherwise BrowserConfig's default agent is used.
            boolean isSaveUserAgent = !TextUtils.isEmpty(userAgent)
                    && userAgent.toLowerCase().contains("Android".toLowerCase())
                    && userAgent.toLowerCase().contains("AppleWebKit".toLowerCase());
            settings.setUserAgentString(isSaveUserAgent ? userAgent : BrowserConfig.getDefaultUserAgent(getContext()));
            CrashLogUtil.writeLog(getContext(), " user agent = " + settings.getUserAgentString());
            Logger.d(" user agent = " + settings.getUserAgentString());

            // Cookie setup is wrapped so that a failure here does not stop the WebView from being
            // configured and loaded; third-party cookies can only be set from API 21.
            try {
                CookieSyncManager.createInstance(getContext());
                CookieManager.getInstance().setAcceptCookie(true);
                CookieSyncManager.getInstance().startSync();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            webView.setWebViewClient(new BrowserWebViewClient());
            webView.setWebChromeClient(new WebChromeClientImpl());
            webView.setDownloadListener(new VideoDownloadListener());
            // Applies the same image and JavaScript settings that onResume uses before the first
            // page starts loading.
            resumeWebView();

            webView.loadUrl(FACEBOOK_URL);
            webView.loadUrl(FACEBOOK_URL);
        }

        // Runs on every call, so switching back from help or error always shows the browser and
        // hides the overlay if it has been built.
        helpLayout.setVisibility(View.GONE);
        webViewLayout.setVisibility(View.VISIBLE);
        if (networkErrorLayout != null) {
            networkErrorLayout.setVisibility(View.GONE);
        }
        initNavigation();
        invalidateOptionsMenu();
    }

    /**
     * Overlay with a settings button and a refresh button, both wired once. The web layout under
     * it stays visible.
     */
    private void showErrorState() {
        if (networkErrorLayout == null) {
            networkErrorLayout = (LinearLayout) rootView.findViewById(R.id.network_error_layout);
            View setting = rootView.findViewById(R.id.setting);
            setting.setOnClickListener(this);
            View refresh = rootView.findViewById(R.id.refresh);
            refresh.setOnClickListener(this);
        }
        networkErrorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Wires the back, forward, refresh and home buttons once; the icons change later in
     * updateNavigationIcons.
     */
    private void initNavigation() {
        if (navBackIcon == null || navForwardIcon == null) {
            navBackIcon = (ImageView) rootView.findViewById(R.id.navigation_back);
            navForwardIcon = (ImageView) rootView.findViewById(R.id.navigation_forward);

            View navBackLayout = rootView.findViewById(R.id.nav_back_layout);
            navBackLayout.setOnClickListener(this);

            View navForwardLayout = rootView.findViewById(R.id.nav_forward_layout);
            navForwardLayout.setOnClickListener(this);

            View navRefreshLayout = rootView.findViewById(R.id.nav_refresh_layout);
            navRefreshLayout.setOnClickListener(this);

            View navHomeLayout = rootView.findViewById(R.id.nav_home_layout);
            navHomeLayout.setOnClickListener(this);
        }
    }

    /**
     * Shows the checked arrow for each direction the history allows. It does nothing before
     * initNavigation has run or after the WebView is destroyed.
     */
    private void updateNavigationIcons() {
        if (navBackIcon != null && navForwardIcon != null) {
            if (webView != null) {
                if (webView.canGoBack()) {
                    navBackIcon.setImageResource(R.drawable.ic_keyboard_arrow_left_black_24dp_checked);
                } else {
                    navBackIcon.setImageResource(R.drawable.ic_keyboard_arrow_left_black_24dp);
                }

                if (webView.canGoForward()) {
                    navForwardIcon.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp_checked);
                } else {
                    navForwardIcon.setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The WebView is resumed first, so a reload below runs with images and JavaScript turned
        // back on.
        resumeWebView();
        startLightAnimation();
        // Reloads only when onPause cut off a load. The flag is then set true, so a plain resume
        // does not reload again.
        if (!needsReload && webView != null) {
            webView.reload();
        }
        needsReload = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseWebView();
        stopLightAnimation();
        // A visible progress bar below 100 means a page was still loading when the fragment
        // paused.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE && progressBar.getProgress() < 100) {
            needsReload = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the guarded registration in onCreateView; the fragment receives events until
        // here, even while it has no view.
        EventBus.getDefault().unregister(this);
        Glide.get(getContext()).clearMemory();
        // The WebView is detached and destroyed before the reflective cleanup of WebView's static
        // callback.
        destroyWebView();
        releaseWebViewStatics();
    }

    @Override
    public void onClick(View v) {
        // The refresh, home and login cases go through showCurrentState, which builds the WebView
        // if needed before it is used.
        switch (v.getId()) {
            case R.id.nav_back_layout:
                GaTracker.trackEvent(getContext(), "facebook_web", "click back", "");
                // Both arrows act only when the history allows that direction, and then refresh
                // the icons.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    updateNavigationIcons();
                }
                break;
            case R.id.nav_forward_layout:
                GaTracker.trackEvent(getContext(), "facebook_web", "click forward", "");
                if (webView != null && webView.canGoForward()) {
                    webView.goForward();
                    updateNavigationIcons();
                }
                break;
            case R.id.nav_refresh_layout:
            case R.id.refresh:
                GaTracker.trackEvent(getContext(), "facebook_web", "click refresh", "");
                // Refresh from the bar or the error overlay first forces the web state, which
                // hides the overlay, and then reloads.
                pageState = STATE_WEB;
                showCurrentState();
                webView.reload();
                updateNavigationIcons();
                break;
            case R.id.nav_home_layout:
                GaTracker.trackEvent(getContext(), "facebook_web", "click home", "");
                pageState = STATE_WEB;
                showCurrentState();
                // Back and forward history is cleared before the start page is loaded.
                webView.clearHistory();
                webView.loadUrl(FACEBOOK_URL);
                updateNavigationIcons();
                break;
            case R.id.setting:
                GaTracker.trackEvent(getContext(), "facebook_web", "click setting", "");
                try {
                    // Opens system Wi-Fi settings in a new task; any failure to start it is only
                    // logged.
                    Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.login_facebook:
                // Login only switches to the browser; the sign-in itself happens inside the web
                // page.
                pageState = STATE_WEB;
                showCurrentState();
                GaTracker.trackEvent(getContext(), "facebook_web", "click login facebook", "");
                break;

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_LIGHT_HOUSE:
                GaTracker.trackEvent(getContext(), "facebook_web", "click menu light house", "");
                boolean show = AdConfig.shouldShowFunny(getContext());
                if (show) {
                    try {
                        AdManager.initMobvista(getContext(), getContext().getPackageName());

                        MobvistaHelper.open(MainTabActivity.resolveActivity(getActivity()));
                        // The launch is marked as external once MobvistaHelper has opened its
                        // screen; an exception skips the mark.
                        ActivityUtils.markExternalLaunch();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    startActivity(new Intent(getContext(), FunnyAdActivity.class));
                }
                break;
            case MENU_EXIT:
                GaTracker.trackEvent(getContext(), "facebook_web", "click menu exit", "");
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(getString(R.string.log_out_facebook));
                builder.setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                GaTracker.trackEvent(getContext(), "facebook_web", "click menu exit ok", "");
                                // Logging out runs only after OK; cancel just closes the dialog.
                                logOutAndReload();
                            }
                        });
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.show();
                break;
        }
        return true;
    }


    private final int MENU_LOG_OUT_TYPE = 1;
    /**
     * Id of the log-out menu item, added only in the web and error states.
     */
    private final int MENU_EXIT = 2;

    /**
     * Asks the activity to rebuild the menu so onCreateOptionsMenu reflects pageState again. It
     * must only be called while the fragment is attached, since getActivity is used without a
     * check.
     */
    private void invalidateOptionsMenu() {
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A rebuild requested after the fragment is detached adds nothing.
        if (!isAdded()) {
            return;
        }
        MenuItem item = menu.add(
                Menu.NONE,
                MENU_LIGHT_HOUSE,
                Menu.NONE,
                "");
        item.setIcon(R.drawable.light_house);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        try {
            // The icon is expected to be an AnimationDrawable set to loop; a failed cast is
            // caught, so the icon shows without animation.
            lightAnimation = (AnimationDrawable) item.getIcon();
            lightAnimation.setOneShot(false);
            startLightAnimation();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Logging out only makes sense once the browser exists, so the help state offers just the
        // icon.
        if (pageState == STATE_WEB || pageState == STATE_ERROR) {
            item = menu.add(
                    Menu.NONE,
                    MENU_EXIT,
                    Menu.NONE,
                    R.string.log_out);
            item.setIcon(R.drawable.ic_exit_to_app_black_24dp);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Posted to the handler, so it runs after the current message, for example after the menu has
     * finished being built. The isRunning check avoids restarting a running animation.
     */
    private void startLightAnimation() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (lightAnimation != null && !lightAnimation.isRunning()) {
                        lightAnimation.start();
                    }
                }
            });
        }
    }

    /**
     * Posted like the start, so a stop queued after a start is applied in that order.
     */
    private void stopLightAnimation() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (lightAnimation != null && lightAnimation.isRunning()) {
                        lightAnimation.stop();
                    }
                }
            });
        }
    }

    /**
     * Every route to a video download goes through here. The bridge is called on WebView's own
     * thread, so the message moves the download onto the handler's thread.
     */
    private void downloadVideo(String downloadLink) {
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = downloadLink;
        handler.sendMessage(msg);
    }

    /**
     * True only when the link's host is facebook.com or one of its subdomains; the site's name
     * elsewhere in a link does not count.
     */
    private static boolean isFacebookUrl(String url) {
        String host = Uri.parse(url).getHost();
        return host != null && (host.equalsIgnoreCase("facebook.com") || host.toLowerCase().endsWith(".facebook.com"));
    }

    /**
     * Every URL returns true, so WebView never navigates by itself; a URL is opened only when this
     * client loads it, downloads it or drops it.
     */
    private class BrowserWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.d("ovrride url = " + url);
            // An empty URL sends the view back to the start page.
            if (TextUtils.isEmpty(url)) {
                webView.loadUrl(FACEBOOK_URL);
                updateNavigationIcons();
                return true;
            }

            if (url.toLowerCase().contains(".mp4")) {
                // An ".mp4" URL with no file extension found by MediaTools is treated as a page
                // and followed only on Facebook. Otherwise it is downloaded and the current page
                // stays.
                if (TextUtils.isEmpty(MediaTools.getFileExtension(url))) {
                    if (isFacebookUrl(url)
                            && !url.toLowerCase().contains("u=http")) {
                        view.loadUrl(url);
                        updateNavigationIcons();
                    }
                    return true;
                }
                GaTracker.trackEvent(getContext(), "facebook_web", "download from should override url loading", url);
                downloadVideo(url);
                Logger.d(" url = " + url);
            } else if (isFacebookUrl(url)
                    && !url.toLowerCase().contains("u=http")) {
                view.loadUrl(url);
                updateNavigationIcons();
            }

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            // progressBar is set in showWebState before this client is attached, so it is never
            // null here.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            updateNavigationIcons();
            // After each finished Facebook page, the script text from BrowserConfig is loaded into
            // it; pages on other hosts get no script.
            if (webView != null && !TextUtils.isEmpty(webView.getUrl()) && isFacebookUrl(webView.getUrl())) {
                webView.loadUrl(BrowserConfig.getPageFinishedScript(getContext()));
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Runs for every resource while a Facebook page is shown; any resource URL containing
            // ".mp4" is downloaded at once, even when it is not the page's own URL.
            if (webView != null && !TextUtils.isEmpty(webView.getUrl()) && isFacebookUrl(webView.getUrl())) {
                if (!TextUtils.isEmpty(url) && url.contains(".mp4")) {
                    GaTracker.trackEvent(getContext(), "facebook_web", "download from onLoadResource", url);
                    Logger.d("download from onLoadResource url = " + url);
                    downloadVideo(url);
                }
                // Both resource scripts are loaded again on every resource, not only on video
                // ones.
                webView.loadUrl(BrowserConfig.getResourceScript(getContext()));
                webView.loadUrl(BrowserConfig.getExtraResourceScript(getContext()));
            }

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any reported load error switches to the error overlay on top of the browser.
            GaTracker.trackEvent(getContext(), "facebook_web", "on received error code = " + errorCode, description);
            pageState = STATE_ERROR;
            showCurrentState();
            Logger.d("no received error errorCode =" + errorCode + " , des = " + description + " , url = " + failingUrl);
        }
    }

    private class WebChromeClientImpl extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar hides and the arrows are refreshed; any other value shows the bar
            // with that progress, which onPause reads to decide on a reload.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
                updateNavigationIcons();
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }

        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            Logger.d("webView title = " + title);
            updateNavigationIcons();
        }
    }

    /**
     * Handles downloads that WebView hands over itself. Only URLs where MediaTools finds an
     * extension are downloaded, typed by MediaFileUtils from that extension, with the current page
     * URL and title passed along.
     */
    private class VideoDownloadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            Logger.d("url = " + url);
            Logger.d("userAgent = " + userAgent);
            Logger.d("contentDisposition = " + contentDisposition);
            Logger.d("mimetype = " + mimetype);
            Logger.d("size = " + Formatter.formatFileSize(
                    getContext(), contentLength));
            String extension = MediaTools.getFileExtension(url);
            if (!TextUtils.isEmpty(extension)) {
                int type = MediaFileUtils.getInstance().getFileType(extension);
                DownloadManagerHelper.getInstance().downloadWithType(getContext(), url, webView.getUrl(),
                        type, mimetype, contentDisposition, webView.getTitle());
                GaTracker.trackEvent(getContext(), "facebook_web", "download from intent listener", url);
            }
        }
    }

    /**
     * Pauses the WebView and turns off image loading and, except on API 18, JavaScript;
     * resumeWebView reverses these. Both do nothing without a WebView.
     */
    private void pauseWebView() {
        if (webView != null) {
            webView.onPause();
            webView.getSettings().setLoadsImagesAutomatically(false);
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webView.getSettings().setJavaScriptEnabled(false);
            }
        }
    }

    private void resumeWebView() {
        if (webView != null) {
            webView.onResume();
            webView.getSettings().setLoadsImagesAutomatically(true);
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR2) {
                webView.getSettings().setJavaScriptEnabled(true);
            }
        }
    }

    /**
     * The WebView is taken out of its container before it is destroyed, and the field is then
     * cleared so other methods see no WebView. An exception stops the steps where it occurs and
     * leaves the field set.
     */
    private void destroyWebView() {
        if (webView != null) {
            try {
                webView.removeAllViews();
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.setTag(null);
                webView.clearCache(true);
                webView.clearHistory();
                webView.destroy();
                webView = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * From API 21 cookies are removed asynchronously, and the cache, history and start page are
     * reloaded in the callback, after the removal. Earlier versions clear cookies synchronously
     * and reload straight away.
     */
    private void logOutAndReload() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                    // The callback value is cast to Boolean and passed on; the reload does not
                    // depend on it.
                    reloadAfterCookieClear((Boolean) value);
                }

                public void reloadAfterCookieClear(Boolean value) {
                    webView.clearCache(true);
                    webView.clearHistory();
                    webView.loadUrl(FACEBOOK_URL);
                    updateNavigationIcons();
                }
            });
        } else {
            CookieManager.getInstance().removeAllCookie();
            webView.clearCache(true);
            webView.clearHistory();
            webView.loadUrl(FACEBOOK_URL);
            updateNavigationIcons();
        }
    }

    private class JavascriptBridge {

        @JavascriptInterface
        public void processVideo(String downloadLink, String type) {
            downloadVideo(downloadLink);
            GaTracker.trackEvent(getContext(), "facebook_web", "download from java script", downloadLink);
            Logger.d("java script downloadLink = " + downloadLink + "...id = " + type);
        }
    }

    /**
     * Uses reflection to set a static field inside WebView's internals to null. Before API 16 it
     * is found through the types of two internal fields; from API 16 through the class by name.
     * Any Exception or Error, such as a missing field on newer versions, is caught and only
     * logged.
     */
    private void releaseWebViewStatics() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                Class<?> webViewCoreClass = WebView.class.getDeclaredField("mWebViewCore").getType();
                Class<?> browserFrameClass = webViewCoreClass.getDeclaredField("mBrowserFrame").getType();
                java.lang.reflect.Field sConfigCallback = browserFrameClass.getDeclaredField("sConfigCallback");
                sConfigCallback.setAccessible(true);
                sConfigCallback.set(null, null);
            } else {
                Class<?> clazz = Class.forName("android.webkit.BrowserFrame");
                Field sConfigCallback = clazz.getDeclaredField("sConfigCallback");
                if (sConfigCallback != null) {
                    sConfigCallback.setAccessible(true);
                    sConfigCallback.set(null, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Frees Glide's in-memory image cache, as onDestroy does.
        Glide.get(getContext()).clearMemory();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HowToEvent howToEvent) {
        // Count 1 switches to help and, after one second, scrolls the help page down by 118 dp,
        // converted to pixels. Other counts, or no view yet, are ignored.
        if (howToEvent.count == 1 && rootView != null) {
            pageState = STATE_HELP;
            showCurrentState();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    helpLayout.smoothScrollTo(0, MediaTools.dpToPx(getContext(), 118.0F));
                }
            }, 1000);
            GaTracker.trackEvent(getContext(), "facebook_web", "\u70b9\u51fb\u67e5\u770bhowto", "facebook");
        }
    }

    /**
     * Called by the host to let the browser handle back. It logs the history size and index, goes
     * back one page and returns true when it can; false lets the caller handle the press.
     */
    public boolean handleBackPress() {
        WebBackForwardList backForwardList;
        if (webView != null) {
            backForwardList = webView.copyBackForwardList();
            if (backForwardList != null) {
                CrashLogUtil.writeLog(getContext(), "web back forward list size = " + backForwardList.getSize());
                CrashLogUtil.writeLog(getContext(), "web back forward current index = " + backForwardList.getCurrentIndex());
            }
        }

        if (webView != null && webView.canGoBack()) {
            CrashLogUtil.writeLog(getContext(), "webView can back");
            webView.goBack();
            updateNavigationIcons();
            return true;
        }

        CrashLogUtil.writeLog(getContext(), "webView " + (webView == null ? "is null" : "not null"));
        CrashLogUtil.writeLog(getContext(), "webView not can back");
        return false;
    }
}
