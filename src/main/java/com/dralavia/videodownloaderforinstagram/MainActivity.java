/*
 * Hosts the main screen: a toolbar, a side drawer and a two-page pager whose first page is the
 * Instagram or the Facebook download fragment, chosen from the module stored in User, and whose
 * second page is the download history. The pages are built once in initViews, so switching the
 * module saves it and replaces this activity through EmptyActivity rather than swapping pages in
 * place. Other screens drive it through EventBus events that switch pages, toggle the history red
 * dot, finish it or react to the float window. A clipboard listener posts Instagram links not yet
 * in the history. After the first resume a Handler chain staggers ad preloading, each pause
 * preloads one of three ad caches in rotation, and the back key either lets the Facebook fragment
 * go back or releases downloader and ad state and finishes.
 */
package com.dralavia.videodownloaderforinstagram;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.bumptech.glide.Glide;
import com.cc.promote.PromoteStarter;
import com.liulishuo.filedownloader.FileDownloader;
import com.dralavia.videodownloaderforinstagram.activity.EmptyActivity;
import com.dralavia.videodownloaderforinstagram.activity.SettingActivity;
import com.dralavia.videodownloaderforinstagram.adapter.FragmentTitlePagerAdapter;
import com.dralavia.videodownloaderforinstagram.ads.FullAdManager;
import com.dralavia.videodownloaderforinstagram.ads.HistoryAdManager;
import com.dralavia.videodownloaderforinstagram.ads.HistoryNativeAdCache;
import com.dralavia.videodownloaderforinstagram.ads.NativeAdManager;
import com.dralavia.videodownloaderforinstagram.base.BaseActivity;
import com.dralavia.videodownloaderforinstagram.config.AdConfigUtils;
import com.dralavia.videodownloaderforinstagram.download.ActivityUtils;
import com.dralavia.videodownloaderforinstagram.download.AdConfig;
import com.dralavia.videodownloaderforinstagram.download.AdManager;
import com.dralavia.videodownloaderforinstagram.download.AppInfoHelper;
import com.dralavia.videodownloaderforinstagram.download.CrashLogUtil;
import com.dralavia.videodownloaderforinstagram.download.FreeSpaceUtil;
import com.dralavia.videodownloaderforinstagram.download.GaTracker;
import com.dralavia.videodownloaderforinstagram.download.ImageCacheManager;
import com.dralavia.videodownloaderforinstagram.download.MediaTools;
import com.dralavia.videodownloaderforinstagram.download.RateUsHelper;
import com.dralavia.videodownloaderforinstagram.download.StoreLauncher;
import com.dralavia.videodownloaderforinstagram.download.UnfinishedDownloads;
import com.dralavia.videodownloaderforinstagram.event.ClipboardUrlEvent;
import com.dralavia.videodownloaderforinstagram.event.CloseDrawerEvent;
import com.dralavia.videodownloaderforinstagram.event.DrawerOpenedEvent;
import com.dralavia.videodownloaderforinstagram.event.FinishActivityEvent;
import com.dralavia.videodownloaderforinstagram.event.FloatWindowTouchEvent;
import com.dralavia.videodownloaderforinstagram.event.HideFloatEvent;
import com.dralavia.videodownloaderforinstagram.event.HowToEvent;
import com.dralavia.videodownloaderforinstagram.event.MainTabEvent;
import com.dralavia.videodownloaderforinstagram.event.RedDotEvent;
import com.dralavia.videodownloaderforinstagram.event.ShareUrlEvent;
import com.dralavia.videodownloaderforinstagram.fragment.FacebookFragment;
import com.dralavia.videodownloaderforinstagram.fragment.HistoryFragment;
import com.dralavia.videodownloaderforinstagram.fragment.InstagramFragment;
import com.dralavia.videodownloaderforinstagram.dialog.ExtraInitializer;
import com.dralavia.videodownloaderforinstagram.dialog.SpaceWarningDialog;
import com.dralavia.videodownloaderforinstagram.db.HistoryManager;
import com.dralavia.videodownloaderforinstagram.myview.MyViewPager;
import com.dralavia.videodownloaderforinstagram.service.FloatWindowService;
import com.dralavia.videodownloaderforinstagram.vo.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 主页面
 * 包含两个tab及侧边栏
 *
 * 第一个tab是Instagram/Facebook下载页面
 * 第二个tab是下载历史
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 静态变量，是否正在运行MainActivity，初始为false
     */
    public static boolean isResumed = false;
    /**
     * Set true in onCreate and onResume and false only in releaseAndExit, so it stays true while
     * the activity is merely paused, unlike isResumed, which onPause clears.
     */
    public static boolean isAppRunning = false;
    /**
     * 侧边栏
     */
    private DrawerLayout drawerLayout;

    /**
     * 上方tab标签
     */
    private TabLayout tabLayout;
    /**
     * 内容区，里面放的是两个fragment
     */
    private MyViewPager viewPager;
    /**
     * 监控粘贴板
     */
    private ClipboardManager clipboardManager;

    /**
     * Created in initData only when Instagram is enabled, and kept so that onDestroy can remove
     * this same instance from clipboardManager.
     */
    private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;

    /**
     * 控制随事件交互的小红点
     */
    private ImageView navMenuRedDot;
    /**
     * Shown together with navMenuRedDot while User reports the Facebook guide as pending; tapping
     * the Facebook drawer item hides both.
     */
    private ImageView navFacebookRedDot;

    /**
     * Static, so the ad preload rotation in onPause continues across recreated instances of this
     * activity instead of restarting at 0.
     */
    private static int pauseCounter = 0;

    /**
     * Message codes handled by uiHandler; MSG_INIT_MODULE, MSG_INIT_HANDLER and MSG_FINISH_STARTUP
     * form a chain in which each step schedules the next 300 ms later.
     */
    private final int MSG_START_FLOAT_SERVICE = 0;
    private final int MSG_SHOW_LOW_STORAGE = 2;
    private final int MSG_INIT_MODULE = 5;
    private final int MSG_INIT_HANDLER = 6;
    private final int MSG_FINISH_STARTUP = 7;

    /**
     * Created while the activity is constructed on the main thread, so every case runs on the UI
     * thread. The startup chain runs once: onResume sends MSG_INIT_MODULE 300 ms after the first
     * resume, that step sends MSG_INIT_HANDLER 300 ms later, and that one sends
     * MSG_FINISH_STARTUP, so the last step lands about 900 ms after the first onResume.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_FLOAT_SERVICE:
                    startFloatWindowService();
                    break;
                case MSG_SHOW_LOW_STORAGE:
                    // arg1 carries the free space in whole megabytes, truncated in initData; with
                    // 7.8 MB free the dialog receives the string "7".
                    new SpaceWarningDialog().show(MainActivity.this, "" + msg.arg1);
                    break;
                case MSG_INIT_MODULE: {
                    try {
                        // Module 0 is Instagram; in the Facebook module the download page ad
                        // preload is skipped, but the finally block still continues the chain.
                        if (User.getInstance(MainActivity.this).getCurrentModule() == 0) {
                            //Instagram
                            NativeAdManager.getInstance()
                                    .preloadAd(MainTabActivity.resolveActivity(MainActivity.this));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Sent from finally so that a failing preload never stops the chain from
                        // reaching the history preload and the final step.
                        uiHandler.sendEmptyMessageDelayed(MSG_INIT_HANDLER, 300);
                    }
                }
                break;
                case MSG_INIT_HANDLER: {
                    try {
                        HistoryNativeAdCache.getInstance().preloadAd(MainTabActivity.resolveActivity(MainActivity.this));
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        uiHandler.sendEmptyMessageDelayed(MSG_FINISH_STARTUP, 300);
                    }
                }
                break;
                case MSG_FINISH_STARTUP: {
                    // Last step of the startup chain: initialises the ad SDK with this package
                    // name, then shows its ad through the activity that MainTabActivity resolves.
                    AdManager.initMobvista(MainActivity.this, getPackageName());
                    AdConfig.showMobvistaAd(MainTabActivity.resolveActivity(MainActivity.this));
                }
                break;
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //设置新的Intent，覆盖原来的
        setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            new AsyncTask<Integer, Void, String>() {
                @Override
                protected String doInBackground(Integer... params) {
                    return null;
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);

        if (AdConfigUtils.isFacebookApp(this)) {
            PromoteStarter.startPromote(this, "http://ad.app-promo.example/instaget", AppInfoHelper.getPromoteParam(this));
        } else {
            PromoteStarter.startPromote(this, "http://ad.app-promo.example/instaget", AppInfoHelper.getPromoteParam(this));
        }

        // Binds the downloader service only when it is not already connected, so a recreated
        // activity does not bind a second time.
        if (!FileDownloader.getImpl().isServiceConnected()) {
            FileDownloader.getImpl().bindService();
        }

        if (!FileDownloader.isEnabledAvoidDropFrame()) {
            FileDownloader.enableAvoidDropFrame();
        }
        // The downloader posts progress callbacks to the UI thread in batches, at most once every
        // 15 ms.
        FileDownloader.setGlobalPost2UIInterval(15);

        isAppRunning = true;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_main_tab;
    }

    @Override
    public void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Home-as-up stays off; the drawer opens from the separate nav_menu view, which onClick
        // handles.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        //侧边栏
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        findViewById(R.id.nav_menu).setOnClickListener(this);
        navMenuRedDot = (ImageView) findViewById(R.id.nav_menu_red_dot);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Hides the keyboard before the drawer covers the page, then notifies fragments
                // through DrawerOpenedEvent.
                ActivityUtils.hideSoftInput(MainActivity.this, viewPager);
                EventBus.getDefault().post(new DrawerOpenedEvent());
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        //tab及内容，是两个fragment，其中一个是历史记录
        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        viewPager = (MyViewPager) findViewById(R.id.viewpager);
        //侧边栏背景图
        ImageView navBackg = (ImageView) findViewById(R.id.nav_backg);
        // Glide loads the drawer cover drawable asynchronously, so the layout is shown before the
        // image is decoded.
        Glide.with(this).load(R.drawable.ic_nav_cover).into(navBackg);

        //侧边栏选项,Instagram/facebook/历史/说明/视频编辑/设置
        findViewById(R.id.ly_nav_instagram).setOnClickListener(this);
        // The Instagram drawer item still gets its click listener but is removed from layout when
        // Instagram is disabled.
        if (!AdConfigUtils.isInstagramEnabled(this)) {
            findViewById(R.id.ly_nav_instagram).setVisibility(View.GONE);
        }
        findViewById(R.id.ly_nav_facebook).setOnClickListener(this);
        navFacebookRedDot = (ImageView) findViewById(R.id.nav_facebook_red_dot);
        findViewById(R.id.ly_nav_history).setOnClickListener(this);
        findViewById(R.id.ly_nav_howto).setOnClickListener(this);
        findViewById(R.id.ly_nav_video_editor).setOnClickListener(this);
        findViewById(R.id.ly_nav_setting).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_version)).setText(MediaTools.getVersionName(this));
        // The version label becomes clickable only in debug mode, where onClick offers the ad
        // order test dialog.
        if (User.getInstance(this).isDebugEnable) {
            findViewById(R.id.tv_version).setOnClickListener(this);
        }

        // clipboardManager is assigned only here and only when Instagram is enabled; initData
        // guards its use with the same check and onDestroy with a null check.
        if (AdConfigUtils.isInstagramEnabled(this)) {
            //粘贴板中有未下载过的链接时切换到Instagram模块
            clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            String clipboardText = MediaTools.getClipboardText(this, clipboardManager);
            // With module 1 (Facebook) and a copied Instagram URL that the history does not
            // contain yet, the module switches to 0 before the pages are built, so page 0 becomes
            // InstagramFragment. Save is called only in the Facebook-app branch below, so this
            // change is not written there.
            if (User.getInstance(this).getCurrentModule() == 1 && !TextUtils.isEmpty(clipboardText) && MediaTools.isInstagramUrl(clipboardText) && !HistoryManager.getInstance().hasUrl(this, clipboardText)) {
                User.getInstance(this).setCurrentModule(0);
            }
        }
        // A Facebook-app build always forces module 1 and saves it, overriding any clipboard
        // switch above.
        if (AdConfigUtils.isFacebookApp(this)) {
            User.getInstance(this).setCurrentModule(1);
            User.getInstance(this).save(this);
        }

        //Fragment
        ArrayList<String> nameList = new ArrayList<>();
        ArrayList<Fragment> fragmentList = new ArrayList<>();

        //选择一个模块，加入tab
        switch (User.getInstance(this).getCurrentModule()) {
            case 0: {
                nameList.add(getString(R.string.instagram));
                fragmentList.add(new InstagramFragment());
                viewPager.setEnableScroll(true);
            }
            break;
            case 1: {
                nameList.add(getString(R.string.facebook));
                fragmentList.add(FacebookFragment.newInstance(0));
                viewPager.setEnableScroll(false);
            }
            break;
            default:
                break;
        }

        //总是加入历史记录
        nameList.add(getString(R.string.nav_history));
        fragmentList.add(HistoryFragment.newInstance(0));

        FragmentTitlePagerAdapter adapter = new FragmentTitlePagerAdapter(getSupportFragmentManager(), fragmentList, nameList);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The limit equals the page count, so switching tabs never destroys the download fragment
        // or the history list.
        viewPager.setOffscreenPageLimit(nameList.size());

        //监控tab变化
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Selecting history clears a pending red dot through RedDotEvent and highlights
                // its custom title; selecting page 0 restores the normal colour.
                switch (position) {
                    case 0:
                        updateTabTitleColor(false);
                        GaTracker.sendEvent(MainActivity.this, "click tab", "Instagram", "");
                        break;
                    case 1:
                        if (User.getInstance(MainActivity.this).isShowRedDot()) {
                            EventBus.getDefault().post(new RedDotEvent(false));
                        }
                        updateTabTitleColor(true);
                        GaTracker.sendEvent(MainActivity.this, "click tab", "History", "");
                        break;
                    default:
                        break;
                }
                // Runs for every page change, so a keyboard opened on the download page never
                // stays over the history list.
                ActivityUtils.hideSoftInput(MainActivity.this, MainActivity.this.viewPager);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Restores a saved red dot on the history tab at startup; the RedDotEvent handler inflates
        // the custom tab view that the dot needs.
        if (User.getInstance(this).isShowRedDot()) {
            EventBus.getDefault().post(new RedDotEvent(true));
        }
    }

    @Override
    public void initData() {
        // The log entry includes the device summary from buildFeedbackInfo.
        CrashLogUtil.writeLog(this, "进入主页面oncreate" + buildFeedbackInfo());

        //延迟加载float window
        uiHandler.sendEmptyMessageDelayed(MSG_START_FLOAT_SERVICE, 500);
        //注册EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        UnfinishedDownloads.getInstance().loadUnfinished(this);


        if (AdConfigUtils.isInstagramEnabled(this)) {
            // Each clipboard change posts ClipboardUrlEvent only for an Instagram URL that is not
            // already in the history; other text is ignored, and known URLs are only logged.
            clipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {
                    String text = MediaTools.getClipboardText(MainActivity.this, clipboardManager);

                    if (MediaTools.isInstagramUrl(text)) {

                        if (!HistoryManager.getInstance().hasUrl(MainActivity.this, text)) {
                            EventBus.getDefault().post(new ClipboardUrlEvent(text));
                            GaTracker.sendEvent(MainActivity.this, "主页面", "通过粘贴板进入checkurl", "");
                        } else {
                            GaTracker.sendEvent(MainActivity.this, "主页面", "已经存在URL,不再进行解析", "");
                        }
                    }
                }
            };
            // Relies on clipboardManager from initViews, which is set under the same Instagram
            // check.
            clipboardManager.addPrimaryClipChangedListener(clipChangedListener);
        }


        new RateUsHelper().checkRateUs(this);


        // While the Facebook guide is pending, dots appear on both the menu button and the
        // Facebook drawer item until the user taps that item.
        if (User.getInstance(this).isGuideFacebook()) {
            navMenuRedDot.setVisibility(View.VISIBLE);
            navFacebookRedDot.setVisibility(View.VISIBLE);
        }


        // 检测内部存储空间，小于10M，则弹框提示
        FreeSpaceUtil util = new FreeSpaceUtil();
        // Below 10 MB the warning is queued on uiHandler rather than shown directly; 9.6 MB sends
        // arg1 = 9, and exactly 10 MB shows nothing.
        float mb = util.getFreeSpaceMb();
        if (mb < 10) {
            Message msg = Message.obtain();
            msg.what = MSG_SHOW_LOW_STORAGE;
            msg.arg1 = (int) mb;
            uiHandler.sendMessage(msg);

            GaTracker.sendEvent(MainActivity.this, "内部空间检测", "内存小于10M", mb + "", null);
        }

        ExtraInitializer initializer = new ExtraInitializer();
        initializer.checkUpdate(this);
    }


    @Override
    protected void onResume() {
        // Both flags are set before any event is posted, so subscribers that check them see this
        // screen as running and in front.
        isResumed = true;
        isAppRunning = true;
        // Tells the float window to hide while this screen is in front.
        EventBus.getDefault().post(new HideFloatEvent());

        if (AdConfigUtils.isInstagramEnabled(this)) {
            // The share_url extra is read from the intent that onNewIntent last stored.
            final String shareUrl = getIntent().getStringExtra("share_url");
            if (!TextUtils.isEmpty(shareUrl)) {
                //延时发送事件
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new ShareUrlEvent(shareUrl));
                    }
                }, 500);
            }
        }

        super.onResume();
        CrashLogUtil.writeLog(this, "进入主页面onResume");

        // isFirstResume limits the startup ad chain to the first resume of each activity instance.
        if (isFirstResume) {
            isFirstResume = false;
            uiHandler.sendEmptyMessageDelayed(MSG_INIT_MODULE, 300);
        }

        // Returning while history is showing clears a pending red dot, just as selecting that page
        // does.
        if (viewPager.getCurrentItem() == 1) {
            //切换到历史tab,如果有小红点，则点掉
            if (User.getInstance(this).isShowRedDot()) {
                EventBus.getDefault().post(new RedDotEvent(false));
            }
        }
    }


    @Override
    protected void onPause() {

        super.onPause();
        // Each pause preloads one cache in turn: counter 0 the download page native ad (Instagram
        // module only), 1 the history native ad cache, 2 the next history ad, and 3 starts over at
        // the first one. A pause at a multiple of 3 in the Facebook module therefore preloads
        // nothing.
        isResumed = false;
        //轮流预加载广告
        switch (pauseCounter % 3) {
            case 0:
                if (User.getInstance(this).getCurrentModule() == 0) {
                    NativeAdManager.getInstance().preloadPendingAd(MainTabActivity.resolveActivity(this));
                }
                break;
            case 1:
                HistoryNativeAdCache.getInstance().preloadPendingAd(MainTabActivity.resolveActivity(this));
                break;
            case 2:
                HistoryAdManager.getInstance().preloadNext(MainTabActivity.resolveActivity(this));
                break;
        }
        // Incremented after the switch, so the first pause of the process uses case 0.
        pauseCounter++;

    }

    /**
     * Starts true for every new instance and is cleared on its first onResume.
     */
    private boolean isFirstResume = true;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from EventBus and removes the clipboard listener so that neither posts to a
        // destroyed activity, then drops the Glide and ImageCacheManager memory caches.
        EventBus.getDefault().unregister(this);
        if (clipboardManager != null && clipChangedListener != null) {
            clipboardManager.removePrimaryClipChangedListener(clipChangedListener);
        }
        CrashLogUtil.writeLog(this, "maintab destory");
        //清理Glide内存缓存
        Glide.get(this).clearMemory();
        ImageCacheManager.getInstance().clear();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_menu:
                GaTracker.sendEvent(MainActivity.this, "首页-抽屉", "点击菜单", "");
                drawerLayout.openDrawer(Gravity.START);
                break;
            case R.id.ly_nav_instagram:
                drawerLayout.closeDrawers();
                GaTracker.sendEvent(MainActivity.this, "首页-抽屉", "点击下载", "");
                handleInstagramTab();
                break;
            case R.id.ly_nav_facebook:
                drawerLayout.closeDrawers();
                // The first Facebook tap clears the guide flag, saves it and hides both red dots,
                // so they do not come back on the next launch.
                if (User.getInstance(this).isGuideFacebook()) {
                    //切换到facebook,清除小红点状态
                    User.getInstance(this).setGuideFacebook(false);
                    User.getInstance(this).save(this);
                    navMenuRedDot.setVisibility(View.GONE);
                    navFacebookRedDot.setVisibility(View.GONE);
                }

                GaTracker.sendEvent(MainActivity.this, "首页-抽屉", "点击facebook", "");
                // From Instagram the module is saved as Facebook and the screen is rebuilt;
                // already in Facebook, the tap only shows page 0.
                switch (User.getInstance(this).getCurrentModule()) {
                    case 0:
                        //instagram切换到facebook
                        User.getInstance(this).setCurrentModule(1);
                        User.getInstance(this).save(this);
                        restartIntoEmptyActivity();
                        break;
                    case 1:
                        //facebook，跳转到tab0
                        viewPager.setCurrentItem(0);
                        break;
                    default:
                        break;
                }
                break;
            case R.id.ly_nav_history:
                drawerLayout.closeDrawers();
                // History is opened through MainTabEvent so that the same handler which clears the
                // red dot runs.
                EventBus.getDefault().post(new MainTabEvent(1));
                GaTracker.sendEvent(MainActivity.this, "首页-抽屉", "点击历史", "");
                break;
            case R.id.ly_nav_howto:
                drawerLayout.closeDrawers();
                // Both modules show page 0 first; HowToEvent carries the module index, 0 or 1, so
                // the right guide opens.
                switch (User.getInstance(this).getCurrentModule()) {
                    case 0:
                        viewPager.setCurrentItem(0);
                        EventBus.getDefault().post(new HowToEvent(0));
                        GaTracker.sendEvent(MainActivity.this, "首页-抽屉", "点击查看howto", "instagram");
                        break;
                    case 1:
                        viewPager.setCurrentItem(0);
                        EventBus.getDefault().post(new HowToEvent(1));
                        GaTracker.sendEvent(MainActivity.this, "首页-抽屉", "点击查看howto", "facebook");
                        break;
                    default:
                        break;
                }

                break;
            case R.id.ly_nav_video_editor:
                drawerLayout.closeDrawers();
                // Launches the editor app when it is installed and has a launch intent; when it is
                // missing or has no launch intent, its store page opens instead.
                if (MediaTools.isPackageInstalled(this, "com.camerasideas.instashot")) {
                    Intent intent = getPackageManager().getLaunchIntentForPackage("com.camerasideas.instashot");
                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        StoreLauncher.getInstance().openStore(MainActivity.this, "https://play.google.com/store/apps/details?id=com.camerasideas.instashot");
                    }
                } else {
                    StoreLauncher.getInstance().openStore(MainActivity.this, "https://play.google.com/store/apps/details?id=com.camerasideas.instashot");
                }
                GaTracker.sendEvent(MainActivity.this, "首页-抽屉", "点击video editor", "");
                break;
            case R.id.ly_nav_setting:
                drawerLayout.closeDrawers();
                Intent intent = new Intent(MainActivity.this, SettingActivity.class);
                startActivity(intent);
                GaTracker.sendEvent(MainActivity.this, "首页-抽屉", "点击Setting", "");
                break;
            case R.id.tv_version:

                // Debug-only dialog: each item stores a different ad order string in User, and
                // indices 0 to 5 match the six labels, while default covers any other index. The
                // order is saved at once, but the toast asks for a restart before testing.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("切换卡片广告测试");
                builder.setItems(new String[]{"所有广告", "Admob Advance", "Admob Express", "Altamob", "Mobvista", "Self"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String order;
                        switch (i) {
                            case 0:
                                order = "[\"a-a-h\",\"alt\",\"a-a-l\",\"s\"]";
                                break;
                            case 1:
                                order = "[\"a-a-h\",\"a-a-l\"]";
                                break;
                            case 2:
                                order = "[\"a-h\",\"a-r\"]";
                                break;
                            case 3:
                                order = "[\"alt\"]";
                                break;
                            case 4:
                                order = "[\"m\"]";
                                break;
                            case 5:
                                order = "[\"s\"]";
                                break;
                            default:
                                order = "[\"a-a-h\",\"a-a-l\",\"alt\",\"s\"]";
                                break;
                        }
                        User.getInstance(MainActivity.this).setAdOrder(order);
                        User.getInstance(MainActivity.this).save(MainActivity.this);
                        Toast.makeText(MainActivity.this, "广告已切换，请杀死程序以清除缓存，再测试", Toast.LENGTH_LONG).show();
                        dialogInterface.dismiss();
                    }
                });

                builder.show();

                break;
            default:
                break;
        }
    }

    /**
     * 处理instagram选择，两种情况
     * 1. currentModule是Instagram，跳转到tab0
     * 2. currentModule是facebook，切换到Instagram，切换到新页面
     */
    private void handleInstagramTab() {
        // Module 0 only moves to page 0 when history is showing. Module 1 saves module 0 first, so
        // the rebuilt screen starts on Instagram.
        switch (User.getInstance(this).getCurrentModule()) {
            case 0:
                if (viewPager.getCurrentItem() == 1) {
                    //跳转到tab0
                    viewPager.setCurrentItem(0);
                }
                break;
            case 1:
                //从facebook切换到instagram
                //修改标志位
                User.getInstance(MainActivity.this).setCurrentModule(0);
                User.getInstance(MainActivity.this).save(MainActivity.this);
                restartIntoEmptyActivity();
                break;
            default:
                break;
        }
    }

    //finish掉自己，切换到EmptyActivity
    private void restartIntoEmptyActivity() {
        // Runs 36 ms later on uiHandler, after the current click or event handler has returned;
        // ActivityUtils.clear runs before EmptyActivity starts and this activity finishes.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityUtils.clear();
                startActivity(new Intent(MainActivity.this, EmptyActivity.class));
                finish();
            }
        }, 36);
    }

    private void startFloatWindowService() {
        // Started only when Instagram is enabled; a failure to start the service is reported to
        // GaTracker and otherwise ignored.
        if (AdConfigUtils.isInstagramEnabled(this)) {
            try {
                Intent intent = new Intent(this, FloatWindowService.class);
                startService(intent);
            } catch (Exception e) {
                GaTracker.sendException(this, "maintab-initservice-2", e, false);
                e.printStackTrace();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MainTabEvent event) {
        // Ignored until initViews has set viewPager; value 1 also clears a pending red dot.
        if (viewPager != null) {
            viewPager.setCurrentItem(event.value);
            if (event.value == 1) {
                if (User.getInstance(this).isShowRedDot()) {
                    EventBus.getDefault().post(new RedDotEvent(false));
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FinishActivityEvent event) {
        // Lets any subscriber close the main screen without the cleanup that releaseAndExit does.
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RedDotEvent event) {
        try {
            // Only a false flag is saved to User; a true flag only changes the view.
            if (!event.flag) {
                User.getInstance(this).setShowRedDot(false);
                User.getInstance(this).save(this);
            }
            // Tab 1 gets its custom view on the first event, and later events only toggle its
            // red_dot child. The catch absorbs the failure when no tab exists at index 1, which
            // happens when only history was added.
            TabLayout.Tab tab = tabLayout.getTabAt(1);
            View view = tab.getCustomView();
            if (view == null) {
                view = LayoutInflater.from(this).inflate(R.layout.tab_layout_reddot, null);
                view.findViewById(R.id.red_dot).setVisibility(event.flag ? View.VISIBLE : View.GONE);
                tab.setCustomView(view);
            } else {
                view.findViewById(R.id.red_dot).setVisibility(event.flag ? View.VISIBLE : View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FloatWindowTouchEvent event) {
        // Touching the float window brings the Instagram page forward, and rebuilds the screen
        // when the Facebook module is active.
        if (viewPager != null) {
            Logger.d("touch float window event");
            handleInstagramTab();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CloseDrawerEvent event) {
        if (drawerLayout != null) {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * 修改tab里面文本字体颜色
     *
     * @param selected
     */
    private void updateTabTitleColor(boolean selected) {
        try {
            // Has no effect until a custom view is set on tab 1, which in this class happens only
            // in the RedDotEvent handler.
            View view = tabLayout.getTabAt(1).getCustomView();
            if (view != null) {
                TextView titleView = (TextView) view.findViewById(R.id.title);
                titleView.setTextColor(getResources().getColor(selected ? R.color.colorTabSelected : R.color.colorTab));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        // Every finish, from the back key, FinishActivityEvent or a module switch, writes the exit
        // log.
        super.finish();
        CrashLogUtil.writeLog(this, "退出程序");
    }

    private String buildFeedbackInfo() {
        // Builds text such as "(App <version>,Model <model>,OS v<release>,Screen 1080x1920, en _
        // US, <zone>)" after two newlines and the feedback string; if any step throws, the text
        // gathered so far is still returned.
        StringBuffer buffer = new StringBuffer();
        try {
            buffer.append("\n\n");
            buffer.append(getString(R.string.feedback_mail_text));
            buffer.append("(App " + MediaTools.getVersionName(this));
            buffer.append(",Model " + Build.MODEL);
            buffer.append(",OS v" + Build.VERSION.RELEASE);
            buffer.append(",Screen ");
            buffer.append(
                    getResources().getDisplayMetrics().widthPixels + "x" + getResources().getDisplayMetrics().heightPixels);
            buffer.append(", ");
            Locale locale = getResources().getConfiguration().locale;
            buffer.append(locale.getLanguage() + " _ " + locale.getCountry());
            buffer.append(", ");
            buffer.append(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
            buffer.append(")");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In the Facebook module on page 0, FacebookFragment gets the first chance: if it handles
        // the press, the key is consumed. When no such fragment is found or it declines, the app
        // state is released; any other page or module releases at once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CrashLogUtil.writeLog(this, "onKeyDown , current module = " + User.getInstance(this).getCurrentModule());
            CrashLogUtil.writeLog(this, "onKeyDown , current tab = " + viewPager.getCurrentItem());
            if (User.getInstance(this).getCurrentModule() == 1 && viewPager.getCurrentItem() == 0) {
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                FacebookFragment fragment = null;
                if (fragments != null) {
                    for (Fragment item : fragments) {
                        if (item != null && item instanceof FacebookFragment) {
                            fragment = (FacebookFragment) item;
                            break;
                        }
                    }
                }
                if (fragment == null || !fragment.handleBackPress()) {
                    releaseAndExit();
                } else {
                    return true;
                }
            } else {
                releaseAndExit();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void releaseAndExit() {
        // Clears the running flag, ad config, unfinished download list, the full ad close listener
        // and the cached history ad view, and unbinds the downloader only if it is idle, before
        // finishing.
        isAppRunning = false;
        AdConfig.reset();
        UnfinishedDownloads.getInstance().clearAll();
        FileDownloader.getImpl().unBindServiceIfIdle();
        FullAdManager.getInstance().setCloseListener(null);
        HistoryAdManager.getInstance().removeCachedView();
        HistoryAdManager.getInstance().release();
        finish();
    }


}
