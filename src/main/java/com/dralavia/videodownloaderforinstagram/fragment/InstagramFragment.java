/*
 * Lets the user check an Instagram post URL and then save, share or repost its media. A URL
 * arrives by typing, by the paste button, from the clipboard at launch or through EventBus events.
 * submitUrl checks it, loadPage fetches the page, and parseHtml turns it into htmlVo, the current
 * post that nearly every method reads. Network callbacks and event subscribers post messages to
 * messageHandler, which updates the preview card, toasts and the progress panel. Downloads start
 * through ActivityUtils, and their state comes back as DownloadProgressEvent, HistoryEvent,
 * RemoveEvent and DataSavedEvent. initData relies on the views bound in findViews and registers
 * with EventBus; onDestroy unregisters.
 */
package com.dralavia.videodownloaderforinstagram.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.bumptech.glide.Glide;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.dralavia.videodownloaderforinstagram.MainTabActivity;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.activity.FunnyAdActivity;
import com.dralavia.videodownloaderforinstagram.activity.ImagePreActivity;
import com.dralavia.videodownloaderforinstagram.activity.MultiPreActivity;
import com.dralavia.videodownloaderforinstagram.ads.NativeAdManager;
import com.dralavia.videodownloaderforinstagram.base.BaseFragment;
import com.dralavia.videodownloaderforinstagram.common.EdittextPaste;
import com.dralavia.videodownloaderforinstagram.db.HistoryManager;
import com.dralavia.videodownloaderforinstagram.event.AdEventMessage;
import com.dralavia.videodownloaderforinstagram.event.ClipboardEvent;
import com.dralavia.videodownloaderforinstagram.event.ClipboardUrlEvent;
import com.dralavia.videodownloaderforinstagram.event.CloseDrawerEvent;
import com.dralavia.videodownloaderforinstagram.event.DataSavedEvent;
import com.dralavia.videodownloaderforinstagram.event.DownloadProgressEvent;
import com.dralavia.videodownloaderforinstagram.event.DrawerOpenedEvent;
import com.dralavia.videodownloaderforinstagram.event.HistoryEvent;
import com.dralavia.videodownloaderforinstagram.event.HowToEvent;
import com.dralavia.videodownloaderforinstagram.event.MainTabEvent;
import com.dralavia.videodownloaderforinstagram.event.RemoveEvent;
import com.dralavia.videodownloaderforinstagram.event.ShareUrlEvent;
import com.dralavia.videodownloaderforinstagram.download.ActivityUtils;
import com.dralavia.videodownloaderforinstagram.download.AdConfig;
import com.dralavia.videodownloaderforinstagram.download.AdManager;
import com.dralavia.videodownloaderforinstagram.download.AppInfoHelper;
import com.dralavia.videodownloaderforinstagram.download.CrashLogUtil;
import com.dralavia.videodownloaderforinstagram.download.GaTracker;
import com.dralavia.videodownloaderforinstagram.download.HtmlParser;
import com.dralavia.videodownloaderforinstagram.download.MediaTools;
import com.dralavia.videodownloaderforinstagram.download.RatePreferences;
import com.dralavia.videodownloaderforinstagram.download.UnfinishedDownloads;
import com.dralavia.videodownloaderforinstagram.myview.FabMenu;
import com.dralavia.videodownloaderforinstagram.service.FloatWindowService;
import com.dralavia.videodownloaderforinstagram.vo.FileInfo;
import com.dralavia.videodownloaderforinstagram.vo.HistoryVo;
import com.dralavia.videodownloaderforinstagram.vo.HtmlVo;
import com.dralavia.videodownloaderforinstagram.vo.Note;
import com.dralavia.videodownloaderforinstagram.vo.User;

import java.io.File;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.ThreadMode;

/**
 * One onClick handles every view registered in findViews. The items of the floating menu built in
 * refreshFabMenu go to their own listener instead, so their ids never reach this switch.
 */
public class InstagramFragment extends BaseFragment implements View.OnClickListener {

    private ScrollView scrollView;
    private EdittextPaste urlInput;
    private TextView checkUrlText;
    private CardView imageCard;
    private ImageView imageView;
    private RelativeLayout videoLayout;
    private ImageView multiIcon;
    private FloatingActionButton downloadFab;
    private TextView tagText;
    private LinearLayout copyLayout;
    private Button copyHashtagButton, copyAllButton;

    private LinearLayout fabItemLayout;
    private FabMenu fabMenu;

    private RelativeLayout progressLayout;
    private TextView totalTaskText;
    private TextView progressText;
    private ProgressBar progressBar;
    private TextView savedTipText;
    private CardView facebookLayout;


    private CardView howtoCard;
    private LinearLayout adLayout;

    private LinearLayout loadingLayout;


    /**
     * Codes for messageHandler. Each case in handleMessage is keyed by one of them, and
     * MSG_PROGRESS messages also carry arg1, arg2 and obj as postProgress fills them.
     */
    private final int MSG_PAGE_LOADED = 1;
    private final int MSG_LOAD_FAILED = 2;
    private final int MSG_NOT_SUPPORTED = 3;
    private final int MSG_IMAGE_SAVED = 4;
    private final int MSG_VIDEO_SAVED = 5;
    private final int MSG_SCROLL_TO_INPUT = 8;
    private final int MSG_NETWORK_ERROR = 10;
    private final int MSG_NOT_FOUND = 11;
    private final int MSG_PROGRESS = 12;

    // data
    private HtmlVo htmlVo;
    /**
     * App version code that RatePreferences held when initData ran. It is read before initData
     * stores the current version, so for this fragment instance it differs from the current
     * version only when the stored version was older. MSG_PAGE_LOADED then hides the how-to card
     * that initData showed.
     */
    private int savedVersion;


    /**
     * Modes handed to FabMenu. refreshFabMenu passes LAYOUT_MODE_VIDEO for a video post or a multi
     * post whose first note is a video, and 0 otherwise.
     */
    private final int LAYOUT_MODE_VIDEO = 1;
    private final int LAYOUT_MODE_IMAGE = 2;
    private final int LAYOUT_MODE_MULTI = 3;

    // menu icon animation
    private AnimationDrawable lightAnimation;

    /**
     * All UI changes that follow a network callback or a bus event go through this handler. It is
     * built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the fragment. Delayed messages, such as the 500 ms scroll from scrollToInput, can
     * arrive after the fragment is gone.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // getString and getResources on a detached fragment throw IllegalStateException, so
            // every message that arrives after detach is dropped here.
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case MSG_PAGE_LOADED:
                    if (isAdded()) {
                        int version = MediaTools.getVersionCode(contextRef.get());
                        // savedVersion differing from the installed version means initData showed
                        // the how-to card on this launch, so the card is hidden once a post is on
                        // screen.
                        if (savedVersion != version) {
                            howtoCard.setVisibility(View.GONE);
                        }
                        savedTipText.setVisibility(View.GONE);
                        imageCard.setVisibility(View.VISIBLE);
                        // The card is reset to a transparent image first, so the previous post's
                        // picture is not left visible while Glide loads the new one.
                        imageView.setImageResource(R.drawable.bg_trans);
                        // 默认设置
                        videoLayout.setVisibility(View.GONE);
                        multiIcon.setVisibility(View.GONE);
                        // Type 1 shows the video overlay. Type 8 shows the multi icon, and also
                        // the overlay when its first note is a video. Any other type shows
                        // neither. Type 8 requires at least one entry in noteArray, since get(0)
                        // is read without a check.
                        switch (htmlVo.getType()) {
                            case 1:
                                videoLayout.setVisibility(View.VISIBLE);
                                break;
                            case 8:
                                multiIcon.setVisibility(View.VISIBLE);
                                if (htmlVo.noteArray.get(0).isVideo()) {
                                    videoLayout.setVisibility(View.VISIBLE);
                                }
                                break;
                            default:
                                break;
                        }
                        // The FAB icon shows share when isAllSaved finds every file of the post on
                        // disk, and download otherwise. The click itself only toggles the menu.
                        if (isAllSaved()) {
                            downloadFab.setImageResource(R.drawable.ic_share_white_24dp);
                        } else {
                            downloadFab.setImageResource(R.drawable.ic_file_download_white_24dp);
                        }
                        // A cover image already saved on disk is loaded from the file. Otherwise
                        // Glide fetches imageUrl, and a failed fetch also ends on the transparent
                        // image.
                        File f = new File(htmlVo.getImagePath(contextRef.get()));
                        if (f.exists()) {
                            Glide.with(getContext())
                                    .load(f)
                                    .into(imageView);
                        } else {
                            Glide.with(getContext()).load(htmlVo.imageUrl)
                                    .placeholder(R.drawable.bg_trans)
                                    .error(R.drawable.bg_trans)
                                    .into(imageView);
                        }

                        // 设置文字
                        copyLayout.setVisibility(View.GONE);
                        tagText.setVisibility(View.GONE);
                        // The copy buttons and caption appear only when the post has a title. A
                        // post with a title but no hashtags shows only the copy-all button.
                        if (!TextUtils.isEmpty(htmlVo.title)) {
                            copyLayout.setVisibility(View.VISIBLE);
                            tagText.setVisibility(View.VISIBLE);
                            try {
                                // formatTitle may throw on unusual titles, so the caption falls
                                // back to the plain title instead of leaving the old text in
                                // place.
                                tagText.setText(ActivityUtils.formatTitle(getContext(), htmlVo.title, htmlVo.hashTag));
                            } catch (Exception e) {
                                e.printStackTrace();
                                tagText.setText(htmlVo.title);
                            }
                            copyAllButton.setVisibility(View.VISIBLE);
                            copyHashtagButton.setVisibility(TextUtils.isEmpty(htmlVo.hashTag) ? View.GONE : View.VISIBLE);
                        }
                        // The FAB menu is rebuilt because its mode depends on the new post's type
                        // and on its first note.
                        refreshFabMenu();
                        // 隐藏progress bar
                        hideLoading();

                        // Scrolls only if the image card is visible, which it was set to be above,
                        // so a loaded page always queues MSG_SCROLL_TO_INPUT 500 ms later.
                        scrollToInput();

                        if (tagText != null) {
                            // The caption collapses to three lines for each new post. Clicking the
                            // caption raises the limit to 100 lines.
                            tagText.setMaxLines(3);
                        }
                    }
                    break;
                case MSG_LOAD_FAILED:
                    // loadPage sends this message and then a separate MSG_NOT_FOUND or
                    // MSG_NETWORK_ERROR. This case only clears the spinner and the progress panel;
                    // the following message gives the toast or snackbar.
                    hideLoading();
                    progressLayout.setVisibility(View.GONE);
                    break;
                case MSG_NOT_SUPPORTED:
                    hideLoading();
                    progressLayout.setVisibility(View.GONE);
                    // The red text marks the URL as rejected. The paste button resets it to black.
                    urlInput.setTextColor(getResources().getColor(R.color.red));
                    Context context = contextRef.get();
                    // The application context is used for the toast, so the toast does not hold
                    // the activity that contextRef points to.
                    Toast.makeText(context.getApplicationContext(),
                            getString(R.string.support_download_from), Toast.LENGTH_SHORT).show();
                    break;
                case MSG_IMAGE_SAVED:
                    hideLoading();
                    // Only an image post hides the progress panel here. This message is also sent
                    // for the first image of a multi post and for a video post's cover image,
                    // where other files may still be in the panel.
                    if (htmlVo.getType() == 0) {
                        progressLayout.setVisibility(View.GONE);
                    }
                    context = contextRef.get();
                    Toast.makeText(context.getApplicationContext(),
                            getString(R.string.toast_img_save_finish), Toast.LENGTH_SHORT).show();

                    break;
                case MSG_VIDEO_SAVED:
                    hideLoading();
                    // Only a video post hides the panel. For multi posts the DownloadProgressEvent
                    // handler hides it once every note is on disk.
                    if (htmlVo.getType() == 1) {
                        progressLayout.setVisibility(View.GONE);
                    }
                    context = contextRef.get();
                    Toast.makeText(context.getApplicationContext(), getString(R.string.toast_video_save_finish), Toast.LENGTH_SHORT).show();
                    break;
                case MSG_SCROLL_TO_INPUT:
                    urlInput.clearFocus();
                    // Clears focus so the keyboard does not pull the view back, then scrolls to
                    // 146 dp, which brings the input area and preview into view.
                    scrollView.smoothScrollTo(0, MediaTools.dpToPx(contextRef.get(), 146));
                    break;
                case MSG_NETWORK_ERROR:
                    try {
                        // The snackbar is anchored to checkUrlText. Retry calls
                        // pasteFromClipboard, so it submits whatever the clipboard holds now, not
                        // a URL the user typed into the field.
                        Snackbar snackbar = Snackbar.make(checkUrlText, getString(R.string.toast_network_error), Snackbar.LENGTH_LONG);
                        snackbar.setAction(getString(R.string.retry), new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                GaTracker.trackEvent(getContext(), "下载页面", "点击retry", "");
                                pasteFromClipboard();
                            }
                        });
                        snackbar.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        GaTracker.sendException(getActivity(), "DownloadFragment/snackBar", e, false);
                        try {
                            context = contextRef.get();
                            Toast.makeText(context.getApplicationContext(), getString(R.string.toast_network_error), Toast.LENGTH_SHORT).show();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            GaTracker.sendException(getActivity(), "DownloadFragment/toast network error", e1, false);
                        }
                    }
                    break;
                case MSG_NOT_FOUND:
                    context = contextRef.get();
                    Toast.makeText(context.getApplicationContext(), getString(R.string.toast_404), Toast.LENGTH_LONG).show();
                    break;
                case MSG_PROGRESS:
                    // The view fields are null until findViews has run, and progress messages can
                    // be queued by bus events before that.
                    if (progressLayout == null || progressBar == null || progressText == null || totalTaskText == null) {
                        break;
                    }
                    // arg1 is the count of unfinished downloads taken by postProgress when the
                    // message was built, not when it is handled.
                    int count = msg.arg1;
                    switch (msg.arg2) {
                        case 1:
                            // An add with zero unfinished tasks hides the panel. return is used
                            // here instead of break; it ends handleMessage in the same way.
                            if (count == 0) {
                                progressLayout.setVisibility(View.GONE);
                                return;
                            }
                            // obj is the URL of the history record that was added. The panel is
                            // reset to 0% and shown only when that URL is the current post, for
                            // example obj equal to htmlVo.url after the FAB menu queued this post.
                            if (msg.obj != null && msg.obj.toString().equals(htmlVo.url)) {
                                progressLayout.setVisibility(View.VISIBLE);
                                progressBar.setProgress(0);
                                progressText.setText("0%");
                                totalTaskText.setText(getString(R.string.number_of_left, count));
                            }
                            break;
                        case 2:
                            // obj comes from RemoveEvent.path and is compared with the post URL.
                            // On a match the panel hides and the FAB icon goes back to download;
                            // the remaining count is updated either way.
                            if (msg.obj != null && msg.obj.toString().equals(htmlVo.url)) {
                                progressLayout.setVisibility(View.GONE);
                                downloadFab.setImageResource(R.drawable.ic_file_download_white_24dp);
                            }
                            if (count == 0) {
                                progressLayout.setVisibility(View.GONE);
                            } else {
                                totalTaskText.setText(getString(R.string.number_of_left, count));
                            }
                            break;
                        case 3:
                            // Trigger 3 comes from DataSavedEvent and from completed downloads. It
                            // only refreshes the remaining count, or hides the panel when none are
                            // left.
                            if (count == 0) {
                                progressLayout.setVisibility(View.GONE);
                            } else {
                                totalTaskText.setText(getString(R.string.number_of_left, count));
                            }
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Item ids given to menu.add in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private final int MENU_INSTAGRAM = 1;
    private final int MENU_RATE = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework never calls onCreateOptionsMenu for this fragment, and
        // the two toolbar items would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_download;
    }

    @Override
    public void findViews() {
        CrashLogUtil.writeLog(getContext(), "download fragment findView");
        // The same static flag is set again in onResume and cleared in onDestroy, so it tracks
        // whether this fragment instance is alive.
        FloatWindowService.isRunning = true;
        scrollView = (ScrollView) findView(R.id.scroll);
        urlInput = (EdittextPaste) findView(R.id.url);
        checkUrlText = (TextView) findView(R.id.tv_check_url);
        imageCard = (CardView) findView(R.id.ly_img);
        imageView = (ImageView) findView(R.id.image);
        videoLayout = (RelativeLayout) findView(R.id.ly_video);
        multiIcon = (ImageView) findView(R.id.multi_icon);
        downloadFab = (FloatingActionButton) findView(R.id.fab_download);
        tagText = (TextView) findView(R.id.tag);
        copyLayout = (LinearLayout) findView(R.id.ly_copy);
        copyHashtagButton = (Button) findView(R.id.tv_copy_hashtag);
        copyAllButton = (Button) findView(R.id.tv_copy_all);
        fabItemLayout = (LinearLayout) findView(R.id.ly_fab_item);
        loadingLayout = (LinearLayout) findView(R.id.ly_loading);
        progressLayout = (RelativeLayout) findView(R.id.ly_progress);
        progressBar = (ProgressBar) findView(R.id.progress_download);
        progressText = (TextView) findView(R.id.tv_progress);
        totalTaskText = (TextView) findView(R.id.tv_total_task);
        adLayout = (LinearLayout) findView(R.id.ly_ad);
        facebookLayout = (CardView) findView(R.id.facebook_function_layout);
        facebookLayout.setOnClickListener(this);
        // The Facebook card becomes visible only when the user record asks for it; otherwise it
        // keeps the visibility set in the layout.
        if (User.getInstance(getContext()).isGuideFacebook()) {
            facebookLayout.setVisibility(View.VISIBLE);
        }


        // how to card
        howtoCard = (CardView) findView(R.id.ly_howto);
        savedTipText = (TextView) findView(R.id.tv_tip_saved);
        // With a custom download directory, every occurrence of the word "download" in the
        // saved-file tip is replaced by that directory name.
        if (!TextUtils.isEmpty(User.getInstance(getContext()).getDownloadDir())) {
            savedTipText.setText(getString(R.string.tip_file_saved).replace("download", User.getInstance(getContext()).getDownloadDir()));
        }
        // Clicks on these views all go to this fragment's onClick.
        findView(R.id.paste).setOnClickListener(this);
        findView(R.id.check).setOnClickListener(this);
        tagText.setOnClickListener(this);
        downloadFab.setOnClickListener(this);
        imageView.setOnClickListener(this);
        videoLayout.setOnClickListener(this);
        copyHashtagButton.setOnClickListener(this);
        copyAllButton.setOnClickListener(this);
        findView(R.id.tv_cancel).setOnClickListener(this);

    }

    @Override
    public void initData() {
        // If the fragment is already detached, nothing below runs, including the EventBus
        // registration.
        if (!isAdded()) {
            return;
        }
        // 注册eventBus
        org.greenrobot.eventbus.EventBus.getDefault().register(this);

        // Initialised once per initData, before any code in this method reads the clipboard or
        // history.
        AppInfoHelper.init(contextRef.get());

        // Besides building the menu, refreshFabMenu creates an empty HtmlVo when none exists. That
        // keeps htmlVo non-null for submitUrl and the event handlers that read htmlVo.url.
        refreshFabMenu();

        urlInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The label of the check button follows the text, and onClick reads that label to
                // decide between showing the how-to card and checking the URL.
                String text = s.toString();
                if (TextUtils.isEmpty(text)) {
                    checkUrlText.setText(getString(R.string.how_to_up));
                } else {
                    // Text that is neither empty nor an Instagram URL leaves the label as it was.
                    // After clearing the field and typing a word, the button still reads how_to_up
                    // and opens the how-to card.
                    if (MediaTools.isInstagramUrl(text)) {
                        checkUrlText.setText(getString(R.string.check_url));
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's Done action submits the typed text. It returns true to
                // consume the action; other actions fall through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    CharSequence text = urlInput.getText().toString();
                    // The literal string "null" is not submitted.
                    if (text != null && !text.equals("null")) {
                        submitUrl(text.toString());
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });

        RatePreferences preferences = new RatePreferences(contextRef.get());
        savedVersion = preferences.getVersion();
        int version = MediaTools.getVersionCode(contextRef.get());
        // First start with a new version code: the how-to card is shown and the new version is
        // stored, so the next launch takes the else branch.
        if (savedVersion != version) {
            loadHowtoImages();
            howtoCard.setVisibility(View.VISIBLE);
            preferences.setVersion(version);

            GaTracker.trackEvent(contextRef.get(), "下载页面", "显示howto卡片", "");
            // An Instagram URL on the clipboard is overwritten with a fixed text, so later
            // clipboard reads such as pasteFromClipboard no longer find it.
            if (MediaTools.isInstagramUrl(MediaTools.getClipboardText(getContext()))) {
                MediaTools.copyToClipboard(getContext(), "url", "instaget");
            }
        } else {
            howtoCard.setVisibility(View.GONE);
            // 第一次启动时，检测剪切板中是否有ins链接
            String url = MediaTools.getClipboardText(contextRef.get());
            // An empty clipboard ends initData here, leaving the page blank.
            if (TextUtils.isEmpty(url)) {
                return;
            }
            if (MediaTools.isInstagramUrl(url)) {
                // A URL not yet in history is pasted into the field and fetched. A known URL is
                // shown from its stored record, without a network request.
                List<HistoryVo> list = HistoryManager.getInstance().findAllByUrl(getContext(), url);
                if (list == null || list.size() == 0) {
                    pasteFromClipboard();
                    GaTracker.trackEvent(contextRef.get(), "下载页面", "打开app第一次检测剪切板", "");
                } else {
                    // Only the first matching record is used; a null entry ends the method.
                    HistoryVo vo = list.get(0);
                    if (vo == null) {
                        return;
                    }
                    // Only types 0, 8 and 1 are rebuilt. A record of any other type leaves the
                    // page as it is.
                    switch (vo.getType()) {
                        case 0:
                        case 8:
                        case 1:
                            htmlVo = new HtmlVo();
                            htmlVo.url = vo.getUrl();
                            htmlVo.hashTag = vo.getHashTags();
                            htmlVo.resLink = vo.getResLink();
                            htmlVo.title = vo.getTitle();
                            htmlVo.imageUrl = vo.getImgUrl();
                            switch (vo.getType()) {
                                case 8:
                                    // For a multi post the notes come from the FileInfo built out
                                    // of the record, because the HistoryVo getters used here give
                                    // no note list.
                                    FileInfo info = ActivityUtils.toFileInfo(getContext(), vo);
                                    htmlVo.videoUrl = vo.getVideoUrl();
                                    htmlVo.noteArray = info.noteArray;
                                    break;
                                case 1:
                                    htmlVo.videoUrl = vo.getVideoUrl();
                                    break;
                            }
                            // Files that are missing on disk are queued again. The DataSavedEvent
                            // posted here reaches this fragment's own subscriber, which refreshes
                            // the remaining-task count.
                            boolean has = ActivityUtils.isDownloaded(getContext(), vo);
                            if (!has) {
                                ActivityUtils.download(getContext(), htmlVo);
                                org.greenrobot.eventbus.EventBus.getDefault().post(new DataSavedEvent());
                            }
                            // The stored post is displayed through the same message as a freshly
                            // parsed page.
                            messageHandler.sendEmptyMessage(MSG_PAGE_LOADED);
                            break;
                    }
                }
            }
        }
    }

    private void loadNativeAd() {
        // contextRef and adLayout are checked because an AdEventMessage can call this before views
        // are bound or after the context is gone.
        if (contextRef != null && contextRef.get() != null && adLayout != null) {
            NativeAdManager.getInstance().showAd(MainTabActivity.resolveActivity(getActivity()), adLayout);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FloatWindowService.isRunning = true;
        startLightAnimation();
        // The ad is destroyed and then loaded again, so each resume shows a new native ad in
        // adLayout.
        NativeAdManager.getInstance().destroyAd();
        loadNativeAd();
    }


    @Override
    public void onPause() {
        super.onPause();
        stopLightAnimation();
        // Clearing focus here keeps the keyboard from coming back when the fragment resumes.
        urlInput.clearFocus();
        NativeAdManager.getInstance().pauseAd();
    }

    /**
     * The start is posted to messageHandler, so it runs after messages already queued.
     * lightAnimation is set only in onCreateOptionsMenu and stays null if the menu is not built
     * yet or the icon is not an AnimationDrawable.
     */
    private void startLightAnimation() {
        if (messageHandler != null) {
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (lightAnimation != null) {
                        if (!lightAnimation.isRunning()) {
                            lightAnimation.start();
                        }
                    }
                }
            });
        }
    }

    private void stopLightAnimation() {
        if (messageHandler != null) {
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (lightAnimation != null) {
                        if (lightAnimation.isRunning()) {
                            lightAnimation.stop();
                        }
                    }
                }
            });
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // 清楚Glide缓存
        Glide.get(getContext()).clearMemory();
        // 注销eventBus
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        // Set back to false only here; findViews and onResume set it to true.
        FloatWindowService.isRunning = false;
        CrashLogUtil.writeLog(getContext(), "download fragment onDestroy");
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.image:
            case R.id.ly_video:
                // Each media action first stores the post in history if its URL is missing.
                // loadPage later treats any URL in history as already downloaded.
                if (!HistoryManager.getInstance().hasUrl(contextRef.get(), htmlVo.url)) {
                    HistoryManager.getInstance().saveFromHtml(contextRef.get(), htmlVo);
                }
                // Opens the saved files when they exist, otherwise starts the download. A multi
                // post opens its preview only when isAllSaved finds every note on disk.
                switch (htmlVo.getType()) {
                    case 0:
                        File f = new File(htmlVo.getImagePath(contextRef.get()));
                        if (f.exists()) {
                            Intent intent = new Intent(contextRef.get(), ImagePreActivity.class);
                            // The preview activities get the post as a FileInfo in the "fileInfo"
                            // extra, converted from a HistoryVo built by toHistoryVo.
                            intent.putExtra("fileInfo", ActivityUtils.toFileInfo(getActivity(), toHistoryVo(htmlVo)));
                            contextRef.get().startActivity(intent);
                        } else {
                            ActivityUtils.download(getContext(), htmlVo);
                        }
                        break;
                    case 8:
                        if (isAllSaved()) {
                            Intent intent = new Intent(contextRef.get(), MultiPreActivity.class);
                            intent.putExtra("fileInfo", ActivityUtils.toFileInfo(getActivity(), toHistoryVo(htmlVo)));
                            startActivity(intent);
                        } else {
                            ActivityUtils.download(getContext(), htmlVo);
                        }
                        break;
                    case 1:
                        f = new File(htmlVo.getVideoPath(contextRef.get()));
                        if (f.exists()) {
                            MediaTools.openVideoPreview(contextRef.get(), ActivityUtils.toFileInfo(getActivity(), toHistoryVo(htmlVo)));
                        } else {
                            ActivityUtils.download(getContext(), htmlVo);
                        }

                        break;
                }


                break;
            case R.id.check: {
                // 隐藏输入法
                ActivityUtils.hideSoftInput(getContext(), urlInput);
                imageCard.setVisibility(View.GONE);
                // how_to_up is the label the text watcher sets for empty input. The HowToEvent(0)
                // posted then reaches this fragment's own subscriber, which shows the how-to card.
                if (TextUtils.equals(checkUrlText.getText(), getString(R.string.how_to_up))) {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new HowToEvent(0));
                    GaTracker.trackEvent(contextRef.get(), "下载页面", "how to按钮", "");
                } else {
                    CharSequence text = urlInput.getText();
                    if (text != null && !text.equals("null") && !text.equals("")) {
                        submitUrl(text.toString());
                    }
                    GaTracker.trackEvent(contextRef.get(), "下载页面", "checkurl按钮", "");
                }
                break;
            }
            case R.id.paste:
                // Pasting hides the old preview and resets a red text colour from a rejected URL
                // before the new URL is submitted.
                imageCard.setVisibility(View.GONE);
                urlInput.setTextColor(getResources().getColor(R.color.black));
                pasteFromClipboard();
                GaTracker.trackEvent(contextRef.get(), "下载页面", "粘贴按钮", "");
                // 隐藏输入法
                ActivityUtils.hideSoftInput(getContext(), urlInput);
                break;
            case R.id.tv_cancel:
                // pauseAll pauses every FileDownloader task, including downloads started for other
                // posts, not only the current one.
                FileDownloader.getImpl().pauseAll();
                progressLayout.setVisibility(View.GONE);
                GaTracker.trackEvent(contextRef.get(), "下载页面", "点击取消下载", "");
                break;
            case R.id.fab_download:
                GaTracker.trackEvent(contextRef.get(), "下载页面", "点击分享按钮", "");
                if (fabMenu != null) {
                    fabMenu.toggleMenu();
                }
                break;
            case R.id.tag:
                GaTracker.trackEvent(contextRef.get(), "下载页面", "点击标题", "");
                if (tagText != null) {
                    // Removes the three-line limit set when the page loaded, so the full caption
                    // shows.
                    tagText.setMaxLines(100);
                }
                break;
            case R.id.tv_copy_hashtag:
                // The copied text is built from the post's URL, title and hashtags by
                // ActivityUtils, not the raw hashtag string alone.
                MediaTools.copyToClipboard(getActivity(), "hashtags", ActivityUtils.buildHashtagText(getContext(), htmlVo.url, htmlVo.title, htmlVo.hashTag));
                if (isAdded()) {
                    Toast.makeText(contextRef.get(), getString(R.string.toast_has_copy_hashtags), Toast.LENGTH_SHORT).show();
                }
                GaTracker.trackEvent(contextRef.get(), "下载页面", "copyHashtag按钮", "");
                break;
            case R.id.tv_copy_all:
                MediaTools.copyToClipboard(getActivity(), "content", htmlVo.title);
                if (isAdded()) {
                    Toast.makeText(contextRef.get(), getString(R.string.toast_has_copy_content), Toast.LENGTH_SHORT).show();
                }
                GaTracker.trackEvent(contextRef.get(), "下载页面", "copyall按钮", "");
                break;
            case R.id.facebook_function_layout:
                GaTracker.trackEvent(contextRef.get(), "下载页面", "点击Facebook function 按钮", "");
                // The Facebook card only posts CloseDrawerEvent; the handling happens in the
                // event's subscribers.
                org.greenrobot.eventbus.EventBus.getDefault().post(new CloseDrawerEvent());
                break;
            default:
                break;
        }
    }

    private void pasteFromClipboard() {
        // Used by the paste button, snackbar retry, the clipboard events and initData, so it
        // checks attachment itself.
        if (!isAdded()) {
            return;
        }
        String url;
        try {
            url = MediaTools.getClipboardText(getActivity());
            // A null clipboard, or the literal text "null", leaves the field and the current post
            // untouched.
            if (url == null || url.equals("null")) {
                return;
            }
            urlInput.setText(url);
            urlInput.setTextColor(getResources().getColor(R.color.black));
            submitUrl(url);
        } catch (Exception e) {
            // Clipboard access can throw; the error is reported and the page stays as it was.
            GaTracker.sendException(contextRef.get(), "tools-getStringFromClipboard", e, false);
            e.printStackTrace();
        }
    }

    /**
     * synchronized on the fragment, the same lock as parseHtml and postProgress, so these three
     * never run at the same time.
     */
    private synchronized void submitUrl(String url) {
        if (!isAdded()) {
            return;
        }
        howtoCard.setVisibility(View.GONE);
        imageCard.setVisibility(View.GONE);
        // The URL is stored before it is validated. The clipboard and share events compare
        // incoming URLs with htmlVo.url, so submitting the same invalid URL again through them is
        // ignored.
        htmlVo.url = url;
        ((InputMethodManager) contextRef.get().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(urlInput.getWindowToken(), 0);

        // Only URLs that MediaTools accepts are fetched. The field is set again so a URL from an
        // event or the clipboard is shown in the input.
        if (MediaTools.isInstagramUrl(url)) {
            try {
                urlInput.setText(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            loadPage(url);
        } else {
            // The rejected URL is sent to the tracker as part of the action name.
            GaTracker.trackEvent(contextRef.get(), "下载页面", "用户提供的URL格式不正确:" + url, "");
            messageHandler.sendEmptyMessage(MSG_NOT_SUPPORTED);
        }
    }

    private void loadPage(final String url) {
        // A URL already in history is not fetched again. The user gets a toast, and
        // MainTabEvent(1) is posted for the tab host to switch tabs.
        if (HistoryManager.getInstance().hasUrl(getContext(), url)) {
            Toast.makeText(getContext(), getString(R.string.lib_have_download), Toast.LENGTH_SHORT).show();
            org.greenrobot.eventbus.EventBus.getDefault().post(new MainTabEvent(1));
        } else {
            showLoading();
            // The callbacks below turn the HTTP result into handler messages. The spinner shown
            // before the request is hidden by whichever message arrives first.
            com.zhy.http.okhttp.OkHttpUtils.get().url(url).build().execute(new com.zhy.http.okhttp.callback.StringCallback() {
                @Override
                public void onError(Call call, Exception e, int i) {
                    // A callback after detach only logs. Sending messages would be dropped by the
                    // handler's isAdded check anyway.
                    if (!isAdded()) {
                        GaTracker.trackEvent(contextRef.get(), "下载页面-okhttp", "获取页面数据失败-onFailure", "fragment not add");
                        return;
                    }
                    // The failure message goes first, then a 404 toast when the exception text
                    // mentions 404, or the retry snackbar in any other case.
                    messageHandler.sendEmptyMessage(MSG_LOAD_FAILED);
                    GaTracker.trackEvent(contextRef.get(), "下载页面-okhttp", "获取页面数据失败-onFailure", e.getMessage());
                    if (e != null && e.getMessage() != null && e.getMessage().contains("404")) {
                        messageHandler.sendEmptyMessage(MSG_NOT_FOUND);
                        GaTracker.trackEvent(contextRef.get(), "下载页面-okhttp", "404 主题已经不存在", "");
                    } else {
                        messageHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
                    }
                }


                @Override
                public void onResponse(String s, int i) {
                    if (!isAdded()) {
                        GaTracker.trackEvent(contextRef.get(), "下载页面-okhttp", "获取页面数据成功-onFailure", "fragment not add");
                        return;
                    }
                    // parseNetworkResponse returns "" for no response and the status code as text
                    // for any non-200 reply, so bodies of three characters or fewer count as
                    // failures. A 404 reply gives "404", length 3, and ends at MSG_NOT_FOUND.
                    if (s != null && s.length() > 3) {
                        GaTracker.trackEvent(contextRef.get(), "下载页面-okhttp", "获取页面数据成功", "");
                        GaTracker.trackEvent(contextRef.get(), "下载页面-okhttp", "下载任务添加完毕，开始解析网页数据", "");
                        // On success parseHtml replaces htmlVo with the parsed post, which
                        // MSG_PAGE_LOADED then renders.
                        boolean result = parseHtml(url, s);
                        GaTracker.trackEvent(contextRef.get(), "下载页面-okhttp", "网页数据解析完毕", "");
                        if (result) {
                            messageHandler.sendEmptyMessage(MSG_PAGE_LOADED);
                            GaTracker.trackEvent(contextRef.get(), "下载页面-okhttp", "解析数据成功", "");
                        } else {
                            messageHandler.sendEmptyMessage(MSG_LOAD_FAILED);
                            GaTracker.trackEvent(contextRef.get(), "下载页面-okhttp", "解析数据失败", "");
                        }
                    } else {
                        messageHandler.sendEmptyMessage(MSG_LOAD_FAILED);
                        if (TextUtils.equals(s, "404")) {
                            messageHandler.sendEmptyMessage(MSG_NOT_FOUND);
                            GaTracker.trackEvent(contextRef.get(), "下载页面-okhttp", "404 主题已经不存在", "");
                        } else {
                            messageHandler.sendEmptyMessage(MSG_NETWORK_ERROR);
                            // The tracker gets the short body, such as "500" for a server error,
                            // together with the URL.
                            GaTracker.trackEvent(contextRef.get(), "下载页面-okhttp", "获取页面数据失败", s + "-code=" + url);
                        }
                    }
                }

                @Override
                public String parseNetworkResponse(Response response, int i) throws Exception {
                    if (response == null) {
                        return "";
                    } else {
                        // Only status 200 has its body read. Any other code is returned as text
                        // for onResponse to classify, with "404" as the only code handled on its
                        // own.
                        if (response.code() == 200) {
                            return super.parseNetworkResponse(response, i);
                        } else {
                            return "" + response.code();
                        }
                    }
                }
            });
        }
    }

    private synchronized boolean parseHtml(String url, String body) {
        // 解析body
        boolean result;
        // A detached fragment returns false, so onResponse sends MSG_LOAD_FAILED.
        if (!isAdded()) {
            result = false;
        } else {
            HtmlParser parser = new HtmlParser(contextRef.get(), url, body);
            // htmlVo is replaced by whatever the parser returns, even when that result fails the
            // check below.
            htmlVo = parser.getResult();
            // A page counts as parsed only when it gave a cover image URL; a post without imageUrl
            // is a failure even if other fields are set.
            if (htmlVo != null && !TextUtils.isEmpty(htmlVo.imageUrl)) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    private void refreshFabMenu() {
        if (!isAdded()) {
            return;
        }
        if (htmlVo == null) {
            htmlVo = new HtmlVo();
        }
        // The mode defaults to 0, which covers image posts and multi posts whose first note is an
        // image. Type 8 needs a non-empty noteArray here.
        int mode = 0;
        switch (htmlVo.getType()) {
            case 8:
                Note note = htmlVo.noteArray.get(0);
                mode = note.isVideo() ? LAYOUT_MODE_VIDEO : 0;
                break;
            case 1:
                mode = LAYOUT_MODE_VIDEO;
                break;
        }
        // Old menu items are removed first; without this each rebuild would add another set of
        // buttons to fabItemLayout.
        fabItemLayout.removeAllViews();
        fabMenu = new FabMenu(contextRef.get(), fabItemLayout, mode, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The menu outlives detach, so a late click is ignored instead of calling
                // getString or the download helpers.
                if (!isAdded()) {
                    return;
                }
                switch (v.getId()) {
                    case R.id.download_img:
                        GaTracker.trackEvent(contextRef.get(), "下载页面", "点击下载图片按钮", "");
                        // All four actions first put the post into history if its URL is missing,
                        // as onClick does for the preview.
                        if (!HistoryManager.getInstance().hasUrl(contextRef.get(), htmlVo.url)) {
                            HistoryManager.getInstance().saveFromHtml(contextRef.get(), htmlVo);
                        }
                        switch (htmlVo.getType()) {
                            case 0: {
                                // For an image post, an existing file only gives the saved toast;
                                // otherwise the whole post is queued.
                                File f = new File(htmlVo.getImagePath(contextRef.get()));
                                if (f.exists()) {
                                    messageHandler.sendEmptyMessage(MSG_IMAGE_SAVED);
                                    GaTracker.trackEvent(contextRef.get(), "下载页面", "下载图片成功（图片已存在）", "");
                                } else {
                                    ActivityUtils.download(getContext(), htmlVo);
                                }
                                break;
                            }
                            case 8: {
                                Note note = htmlVo.noteArray.get(0);
                                boolean flag = false;
                                // For a multi post only the first note's image is checked. When it
                                // exists, the saved toast is sent; when it is missing,
                                // downloadImage is called with true.
                                if (new File(note.getImagePath(contextRef.get())).exists()) {
                                    flag = true;
                                    messageHandler.sendEmptyMessage(MSG_IMAGE_SAVED);
                                    GaTracker.trackEvent(contextRef.get(), "下载页面", "下载图片成功（图片已存在）", "");
                                } else {
                                    ActivityUtils.downloadImage(getContext(), htmlVo, true);
                                    flag = false;
                                }
                                // When the first image was missing, flag is false and !flag is
                                // true, so the whole post is queued after the image. When it
                                // existed, the post is queued only if isAllSaved finds a missing
                                // note.
                                if (flag ? !isAllSaved() : !flag) {
                                    ActivityUtils.download(getContext(), htmlVo);
                                }
                                break;
                            }
                            case 1: {
                                // For a video post, downloading the image means its cover picture
                                // at getImagePath, fetched with downloadImage rather than the full
                                // download.
                                File f = new File(htmlVo.getImagePath(contextRef.get()));
                                if (f.exists()) {
                                    messageHandler.sendEmptyMessage(MSG_IMAGE_SAVED);
                                    GaTracker.trackEvent(contextRef.get(), "下载页面", "下载图片成功（图片已存在）", "");
                                } else {
                                    ActivityUtils.downloadImage(getContext(), htmlVo, true);
                                }
                                break;
                            }
                        }

                        break;
                    case R.id.download_repost:
                        GaTracker.trackEvent(contextRef.get(), "下载页面", "点击repost按钮", "");
                        if (!HistoryManager.getInstance().hasUrl(contextRef.get(), htmlVo.url)) {
                            HistoryManager.getInstance().saveFromHtml(contextRef.get(), htmlVo);
                        }
                        switch (htmlVo.getType()) {
                            case 0:
                                // The repost hands the file path to shareToInstagram; the boolean
                                // tells it whether the file is a video. A missing file starts the
                                // download instead.
                                File f1 = new File(htmlVo.getImagePath(contextRef.get()));
                                if (f1.exists()) {
                                    MediaTools.shareToInstagram(contextRef.get(), f1.getAbsolutePath(),
                                            false, htmlVo.title);
                                } else {
                                    ActivityUtils.download(getContext(), htmlVo);
                                }
                                break;
                            case 8:
                                // A multi post is reposted through its first note only, as a video
                                // or an image depending on that note.
                                Note note = htmlVo.noteArray.get(0);
                                if (note.isVideo()) {
                                    File f11 = new File(note.getVideoPath(contextRef.get()));
                                    if (f11.exists()) {
                                        MediaTools.shareToInstagram(contextRef.get(), f11.getAbsolutePath(),
                                                true, htmlVo.title);
                                    } else {
                                        ActivityUtils.download(getContext(), htmlVo);
                                    }
                                } else {
                                    File f2 = new File(note.getImagePath(contextRef.get()));
                                    if (f2.exists()) {
                                        MediaTools.shareToInstagram(contextRef.get(), f2.getAbsolutePath(),
                                                false, htmlVo.title);
                                    } else {
                                        ActivityUtils.download(getContext(), htmlVo);
                                    }
                                }

                                break;
                            case 1:
                                File f = new File(htmlVo.getVideoPath(contextRef.get()));
                                if (f.exists()) {
                                    MediaTools.shareToInstagram(contextRef.get(), f.getAbsolutePath(),
                                            true, htmlVo.title);
                                } else {
                                    ActivityUtils.download(getContext(), htmlVo);
                                }
                                break;
                            default:
                                break;
                        }

                        break;
                    case R.id.download_share:
                        GaTracker.trackEvent(contextRef.get(), "下载页面", "点击share按钮", "");
                        if (!HistoryManager.getInstance().hasUrl(contextRef.get(), htmlVo.url)) {
                            HistoryManager.getInstance().saveFromHtml(contextRef.get(), htmlVo);
                        }
                        switch (htmlVo.getType()) {
                            case 0:

                                File f = new File(htmlVo.getImagePath(contextRef.get()));
                                if (f.exists()) {
                                    MediaTools.shareFile(getContext(), ActivityUtils.toFileInfo(getActivity(), toHistoryVo(htmlVo)));

                                } else {
                                    ActivityUtils.download(getContext(), htmlVo);
                                }
                                break;
                            case 8:
                                // A multi post is shared as a whole only when every note is on
                                // disk; otherwise it is downloaded first.
                                if (isAllSaved()) {
                                    MediaTools.shareFile(getContext(), ActivityUtils.toFileInfo(getActivity(), toHistoryVo(htmlVo)));
                                } else {
                                    ActivityUtils.download(getContext(), htmlVo);
                                }
                                break;
                            case 1:
                                f = new File(htmlVo.getVideoPath(contextRef.get()));
                                if (f.exists()) {

                                    MediaTools.shareFile(getContext(), ActivityUtils.toFileInfo(getActivity(), toHistoryVo(htmlVo)));
                                } else {
                                    ActivityUtils.download(getContext(), htmlVo);
                                }
                                break;
                        }

                        break;
                    case R.id.download_video:
                        GaTracker.trackEvent(contextRef.get(), "下载页面", "下载视频按钮", "");
                        if (!HistoryManager.getInstance().hasUrl(contextRef.get(), htmlVo.url)) {
                            HistoryManager.getInstance().saveFromHtml(contextRef.get(), htmlVo);
                        }
                        switch (htmlVo.getType()) {
                            case 8: {
                                Note note1 = htmlVo.noteArray.get(0);
                                boolean isVideo;
                                // When the first note's video file exists, the saved toast is
                                // sent, and the whole post is queued only if isAllSaved still
                                // finds a missing note.
                                if (new File(note1.getVideoPath(contextRef.get())).exists()) {
                                    isVideo = true;
                                    messageHandler.sendEmptyMessage(MSG_VIDEO_SAVED);
                                    GaTracker.trackEvent(contextRef.get(), "下载页面", "下载视频成功（视频已存在）", "");
                                } else {
                                    isVideo = false;
                                    ActivityUtils.download(getContext(), htmlVo);
                                }
                                if (isVideo ? !isAllSaved() : !isVideo) {
                                    ActivityUtils.download(getContext(), htmlVo);
                                }
                                break;
                            }
                            case 1: {
                                // For a video post the video file is checked; an existing file
                                // only gives the saved toast.
                                File f1 = new File(htmlVo.getVideoPath(contextRef.get()));
                                if (f1.exists()) {
                                    messageHandler.sendEmptyMessage(MSG_VIDEO_SAVED);
                                    GaTracker.trackEvent(contextRef.get(), "下载页面", "下载视频成功（视频已存在）", "");
                                } else {
                                    ActivityUtils.download(getContext(), htmlVo);
                                }
                                break;
                            }
                        }

                        break;
                }
                // Any item click also closes the menu, including ids not handled above.
                fabMenu.toggleMenu();
            }
        });
    }

    /**
     * Copies the URL, media links, title, hashtags, resource link and type, so the ActivityUtils
     * helpers that take history records can be used for the current post.
     */
    private HistoryVo toHistoryVo(HtmlVo html) {
        HistoryVo vo = new HistoryVo();
        vo.setUrl(html.url);
        vo.setImgUrl(html.imageUrl);
        vo.setVideoUrl(html.videoUrl);
        vo.setTitle(html.title);
        vo.setHashTags(html.hashTag);
        vo.setResLink(html.resLink);
        vo.setType(html.getType());
        return vo;
    }

    private void scrollToInput() {
        if (imageCard == null) {
            return;
        }
        // Scrolls only when a preview is shown. The handler clears focus and scrolls 500 ms later,
        // and drops the message if the fragment is detached by then.
        if (imageCard.getVisibility() == View.VISIBLE) {
            if (messageHandler != null)
                messageHandler.sendEmptyMessageDelayed(MSG_SCROLL_TO_INPUT, 500);
        }
    }

    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Guarded because it is called from handler messages that can run during detach; showLoading
     * is only called from loadPage on a user action.
     */
    private void hideLoading() {
        if (isAdded()) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    private void loadHowtoImages() {
        // The how-to pictures are loaded only when the card is about to be shown, not in
        // findViews.
        if (isAdded()) {
            ImageView imageView1 = (ImageView) findView(R.id.iv_howto1_1);
            ImageView imageView2 = (ImageView) findView(R.id.iv_howto2);
            Glide.with(getContext()).load(R.drawable.howto1).into(imageView1);
            Glide.with(getContext()).load(R.drawable.howto2_2).into(imageView2);
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ClipboardUrlEvent event) {
        // A clipboard URL equal to the current post is ignored, so the same post is not fetched
        // again each time the event fires.
        if (!TextUtils.equals(event.value, htmlVo.url)) {
            pasteFromClipboard();
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HowToEvent event) {
        // Only count 0 shows the how-to card; other counts are for other subscribers.
        if (event.count != 0) {
            return;
        }
        imageCard.setVisibility(View.GONE);
        loadHowtoImages();
        howtoCard.setVisibility(View.VISIBLE);
        // The scroll waits 1000 ms for the card to be laid out. It goes to 180 dp when the
        // saved-file tip is shown above the card and to 130 dp otherwise.
        new Handler()
                .postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (savedTipText.getVisibility() == View.VISIBLE) {
                            scrollView.smoothScrollTo(0, MediaTools.dpToPx(contextRef.get(), 180));
                        } else {
                            scrollView.smoothScrollTo(0, MediaTools.dpToPx(contextRef.get(), 130));
                        }
                    }
                }, 1000);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ClipboardEvent event) {
        // Every ClipboardEvent repastes, with no check against the current post.
        pasteFromClipboard();
    }


    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ShareUrlEvent event) {
        // A shared URL equal to the current post is skipped. Any other is submitted directly,
        // without passing through the clipboard.
        if (!TextUtils.equals(event.name, htmlVo.url)) {
            submitUrl(event.name);
        }
    }


    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HistoryEvent event) {
        // Progress events can arrive before findViews or after the context is gone; these checks
        // stop postProgress from running then.
        if (contextRef == null || contextRef.get() == null || totalTaskText == null || progressLayout == null) {
            return;
        }
        if (event.history == null) {
            return;
        }
        // The record is converted to find the download link and file path that FileDownloader uses
        // as the task key for its status query.
        FileInfo fileInfo = ActivityUtils.toFileInfo(getContext(), event.history);
        byte status = FileDownloader.getImpl().getStatus(fileInfo.getDownloadLink(), fileInfo.getFilePath());
        GaTracker.trackEvent(getContext(), "add download event", "url = " + event.history.getUrl(), " status = " + status);
        Logger.d("add download event", "url = " + event.history.getUrl(), "status = " + status);
        // A task still on its way to the download service does not post an "added" progress
        // message.
        if (status != FileDownloadStatus.toFileDownloadService && status != FileDownloadStatus.toLaunchPool) {
            postProgress(1, event.history.getUrl());
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DataSavedEvent event) {
        if (contextRef == null || contextRef.get() == null || totalTaskText == null || progressLayout == null) {
            return;
        }
        // Trigger 3 only refreshes the remaining-task count; the empty target never matches a post
        // URL.
        postProgress(3, "");
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RemoveEvent event) {
        if (contextRef == null || contextRef.get() == null || totalTaskText == null || progressLayout == null) {
            return;
        }
        // event.path is compared with the current post URL in MSG_PROGRESS, so the panel hides
        // only when the removed item is that post.
        postProgress(2, event.path);
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DownloadProgressEvent event) {
        // 判断是不是当前页面的下载任务，如果是，设置下载进度
        String name = event.fileName;
        // event.fileName is a local file path. It is compared below with the paths of the current
        // post's files.
        if (TextUtils.isEmpty(name) || htmlVo == null || contextRef == null || contextRef.get() == null || progressLayout == null) {
            return;
        }
        boolean has = false;
        // A completed download posts a count refresh before the event is matched against the
        // current post, so the remaining-task count updates even for downloads of other posts.
        if (event.status == FileDownloadStatus.completed) {
            postProgress(3, "");
        }
        // The event is used only if the file belongs to the current post: the image path for type
        // 0, any note's file for type 8, the video path for type 1. Other types skip the check.
        switch (htmlVo.getType()) {
            case 0:
                if (!name.equals(htmlVo.getImagePath(contextRef.get()))) {
                    return;
                }
                break;
            case 8:
                for (Note note : htmlVo.noteArray) {
                    if (note.isVideo()) {
                        if (name.equals(note.getVideoPath(contextRef.get()))) {
                            has = true;
                            break;
                        }
                    } else {
                        if (name.equals(note.getImagePath(contextRef.get()))) {
                            has = true;
                            break;
                        }
                    }
                }
                if (!has) {
                    return;
                }
                break;
            case 1:
                if (!name.equals(htmlVo.getVideoPath(contextRef.get()))) {
                    return;
                }
                break;
        }

        int progress = 0;
        switch (event.status) {
            case FileDownloadStatus.completed:
                // has is reused; from here it means the cover and then every note file exist.
                has = false;
                switch (htmlVo.getType()) {
                    case 0:
                        progressLayout.setVisibility(View.GONE);
                        downloadFab.setImageResource(R.drawable.ic_share_white_24dp);
                        messageHandler.sendEmptyMessage(MSG_IMAGE_SAVED);
                        // Once an image post completes, the preview reloads from the saved file
                        // instead of the remote URL.
                        Glide.with(getContext()).load(htmlVo.getImagePath(contextRef.get())).into(imageView);
                        scrollToInput();
                        break;
                    case 8:
                        // The multi preview switches to the saved cover when it exists. Without
                        // the cover the post is not treated as complete, and the note scan is
                        // skipped.
                        File f = new File(htmlVo.getImagePath(contextRef.get()));
                        if (f.exists()) {
                            Glide.with(getContext()).load(f).into(imageView);
                            has = true;
                        } else {
                            Glide.with(getContext()).load(htmlVo.imageUrl).into(imageView);
                            has = false;
                        }
                        boolean video = false, image = false;
                        if (has) {
                            // The scan stops at the first missing note, so video and image only
                            // reflect the notes checked up to that point.
                            for (Note note1 : htmlVo.noteArray) {
                                f = note1.isVideo() ?
                                        new File(note1.getVideoPath(contextRef.get()))
                                        : new File(note1.getImagePath(contextRef.get()));
                                if (note1.isVideo()) {
                                    video = true;
                                } else {
                                    image = true;
                                }
                                if (!f.exists()) {
                                    has = false;
                                    break;
                                }
                            }
                        }
                        // Only a fully saved multi post hides the panel, sets the share icon and
                        // sends one saved toast per media kind found.
                        if (has) {
                            progressLayout.setVisibility(View.GONE);
                            downloadFab.setImageResource(R.drawable.ic_share_white_24dp);
                            if (video) {
                                messageHandler.sendEmptyMessage(MSG_VIDEO_SAVED);
                            }
                            if (image) {
                                messageHandler.sendEmptyMessage(MSG_IMAGE_SAVED);
                            }
                            scrollToInput();
                        }
                        break;
                    case 1:
                        progressLayout.setVisibility(View.GONE);
                        downloadFab.setImageResource(R.drawable.ic_share_white_24dp);
                        messageHandler.sendEmptyMessage(MSG_VIDEO_SAVED);
                        // The video post's preview uses the saved cover image when present, and
                        // otherwise points Glide at the saved video file.
                        f = new File(htmlVo.getImagePath(contextRef.get()));
                        if (f.exists()) {
                            Glide.with(getContext()).load(f).into(imageView);
                        } else {
                            Glide.with(getContext()).load(htmlVo.getVideoPath(contextRef.get())).into(imageView);
                        }
                        scrollToInput();
                        break;
                }
                break;
            // Paused, failed, invalid and queued tasks hide the panel; it comes back with the next
            // started or progress event.
            case FileDownloadStatus.paused:
            case FileDownloadStatus.error:
            case FileDownloadStatus.INVALID_STATUS:
            case FileDownloadStatus.toLaunchPool:
            case FileDownloadStatus.toFileDownloadService:
                progressLayout.setVisibility(View.GONE);
                break;
            case FileDownloadStatus.pending:
            case FileDownloadStatus.connected:
            case FileDownloadStatus.retry:
            case FileDownloadStatus.started:
                // only show the progress when the layout was hidden
                if (progressLayout.getVisibility() != View.GONE && progressLayout.getVisibility
                        () != View.INVISIBLE) {
                    break;
                }
                progressLayout.setVisibility(View.VISIBLE);
                // Both byte counts must be positive, so unknown sizes keep 0%. For example 512 of
                // 2048 bytes gives (int) (100.0 * 512 / 2048) = 25.
                if (event.totalBytes > 0 && event.soFarBytes > 0) {
                    progress = (int) (100.0 * event.soFarBytes / event.totalBytes);
                }
                progressBar.setProgress(progress);
                progressText.setText(progress + "%");
                break;
            case FileDownloadStatus.progress:
            case FileDownloadStatus.blockComplete:
                if (event.totalBytes > 0 && event.soFarBytes > 0) {
                    progress = (int) (100.0 * event.soFarBytes / event.totalBytes);
                }

                // Progress events show the panel even if the user cancelled it, as long as the
                // task keeps reporting.
                if (progressLayout.getVisibility() == View.GONE || progressLayout.getVisibility
                        () == View.INVISIBLE) {
                    progressLayout.setVisibility(View.VISIBLE);
                }

                boolean match = false;

                // Single-file posts always match, since the file was already checked against the
                // post above.
                switch (htmlVo.getType()) {
                    case 0:
                    case 1:
                        match = true;
                        break;
                    case 8:
                        // the first file of the post that is not saved yet
                        String path = "";
                        // The loop stops at the first note whose file is missing, leaving path on
                        // that file. If all exist, path ends on the last note's file, and with no
                        // notes it stays "".
                        for (Note note1 : htmlVo.noteArray) {
                            if (note1.isVideo()) {
                                path = note1.getVideoPath(getContext());
                            } else {
                                path = note1.getImagePath(getContext());
                            }
                            File f1 = new File(path);
                            if (!f1.exists()) {
                                break;
                            }
                        }

                        // Only the multi note now downloading moves the bar. Events for later
                        // notes still show the panel but do not change the percentage.
                        if (path.equals(event.fileName)) {
                            match = true;
                        }
                        break;
                }

                if (match) {
                    progressBar.setProgress(progress);
                    progressText.setText(progress + "%");
                }
                break;
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final AdEventMessage event) {
        // Only progress value 2 reloads the native ad.
        if (event.progress == 2) {
            loadNativeAd();
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DrawerOpenedEvent event) {
        // Clearing focus keeps the keyboard from staying open over the drawer.
        if (urlInput != null) {
            urlInput.clearFocus();
        }
    }

    /**
     * arg1 carries the number of unfinished downloads at send time. arg2 carries the trigger, which
     * tells MSG_PROGRESS what happened: 1 a download was added, 2 one was removed, 3 data was saved
     * or a download finished. obj carries the target, the post URL or path that the event
     * concerns, or "".
     */
    private synchronized void postProgress(int trigger, String target) {
        // The count is read when the message is built, so the handler shows the count at send time
        // even if later downloads change it.
        int unfinished = UnfinishedDownloads.getInstance().size();
        // Message.obtain takes a message from the shared pool; the handler reads arg1, arg2 and
        // obj from it.
        Message msg = Message.obtain();
        msg.arg1 = unfinished;
        msg.arg2 = trigger;
        msg.obj = target;
        msg.what = MSG_PROGRESS;
        messageHandler.sendMessage(msg);
    }


    private boolean isAllSaved() {
        // For type 0 or 1, true means the image or video file exists. For a multi post, true means
        // every note's file exists. Any other type returns true.
        switch (htmlVo.getType()) {
            case 0: {

                File f = new File(htmlVo.getImagePath(contextRef.get()));
                if (f.exists()) {
                    return true;
                } else {
                    return false;
                }
            }
            case 8: {
                boolean flag = true;
                // An empty noteArray leaves flag true, so such a post counts as saved.
                for (Note note : htmlVo.noteArray) {
                    File f = note.isVideo() ? new File(note.getVideoPath(getContext()))
                            : new File(note.getImagePath(getContext()));
                    if (!f.exists()) {
                        flag = false;
                        break;
                    }
                }
                return flag;
            }
            case 1: {
                File f = new File(htmlVo.getVideoPath(contextRef.get()));
                if (f.exists()) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_INSTAGRAM:
                // The Instagram app is launched by package name when installed; otherwise a toast
                // explains it is missing.
                if (MediaTools.isPackageInstalled(getContext(), "com.instagram.android")) {
                    MediaTools.launchApp(getContext(), "com.instagram.android");
                } else {
                    Toast.makeText(getActivity(), getString(R.string.not_install_instagram_tip), Toast.LENGTH_SHORT).show();
                }
                GaTracker.trackEvent(getActivity(), "首页", "点击顶部instagram", "");
                break;
            case MENU_RATE:
                // The promotion helper is opened when AdConfig allows it, and its failures are
                // only printed. Otherwise FunnyAdActivity is started.
                if (AdConfig.shouldShowFunny(getActivity())) {
                    try {
                        AdManager.initMobvista(getContext(), getContext().getPackageName());
                        cc.promote.mobvista.MobvistaHelper.open(MainTabActivity.resolveActivity(getActivity()));
                        ActivityUtils.markExternalLaunch();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    startActivity(new Intent(getContext(), FunnyAdActivity.class));
                }
                break;
        }
        // Returns true for every item, including ids this fragment did not add, so other handlers
        // never see them.
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Added with an empty title because only the icon is shown, and SHOW_AS_ACTION_ALWAYS
        // keeps it in the toolbar.
        MenuItem rateItem = menu.add(0, MENU_RATE, 0, "");
        rateItem.setIcon(R.drawable.light_house);
        android.support.v4.view.MenuItemCompat.setShowAsAction(rateItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        try {
            // The icon must be an AnimationDrawable for the cast to succeed. If it is not, the
            // exception is caught and lightAnimation stays unchanged, so the start and stop
            // helpers skip it.
            lightAnimation = (AnimationDrawable) rateItem.getIcon();
            // With one-shot off, the frames loop until stopLightAnimation runs in onPause.
            lightAnimation.setOneShot(false);
            // The first start is posted 500 ms later on messageHandler rather than called at once.
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (lightAnimation != null) {
                        lightAnimation.start();
                    }
                }
            }, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The Instagram item is added after the rate item, so it comes second among the toolbar
        // actions this fragment adds.
        MenuItem menuItem = menu.add(0, MENU_INSTAGRAM, 0, R.string.instagram);
        menuItem.setIcon(R.drawable.ic_icon_instagram);
        android.support.v4.view.MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
