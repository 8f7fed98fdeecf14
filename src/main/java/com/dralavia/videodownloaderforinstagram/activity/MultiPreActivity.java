/*
 * Builds a swipeable preview of every note in the post passed as the "fileInfo" extra, with a
 * "current/total" counter. Each note becomes its own FileInfo and MediaPreviewFragment inside a
 * ViewPager. An AdEventMessage sets adLoaded; after that, the next settling scroll posts a delayed
 * message so adPageHandler appends one type-1000 page. The inherited fileInfo field follows the
 * selected page. initData registers with EventBus and onDestroy unregisters. A RemoveEvent for the
 * post's download link, or a FinishActivityEvent, closes the screen.
 */
package com.dralavia.videodownloaderforinstagram.activity;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dralavia.videodownloaderforinstagram.MainTabActivity;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.adapter.PreviewPagerAdapter;
import com.dralavia.videodownloaderforinstagram.ads.PreviewNativeAdCache;
import com.dralavia.videodownloaderforinstagram.base.BasePreActivity;
import com.dralavia.videodownloaderforinstagram.download.GaTracker;
import com.dralavia.videodownloaderforinstagram.event.AdEventMessage;
import com.dralavia.videodownloaderforinstagram.event.FinishActivityEvent;
import com.dralavia.videodownloaderforinstagram.event.RemoveEvent;
import com.dralavia.videodownloaderforinstagram.fragment.MediaPreviewFragment;
import com.dralavia.videodownloaderforinstagram.vo.FileInfo;
import com.dralavia.videodownloaderforinstagram.vo.Note;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MultiPreActivity extends BasePreActivity {
    private ViewPager viewPager;
    private PreviewPagerAdapter pagerAdapter;
    private final int initialPage = 0;
    /**
     * Holds the index for the next MediaPreviewFragment.newInstance call. It is incremented for
     * every page, the ad page included, so it always equals fragments.size().
     */
    private int fragmentCount = 0;
    /**
     * fileInfos and fragments are parallel lists: index i in both is the same pager page, and both
     * only ever grow at the end.
     */
    private ArrayList<FileInfo> fileInfos = new ArrayList<>();
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private TextView numberText;
    /**
     * Runs on the thread that creates the activity; message 0 is the only one handled, and it
     * appends the ad page.
     */
    private Handler adPageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    addAdPage();
                    break;
            }
        }

    };
    /**
     * Set once by an AdEventMessage and never reset here, so every later settling scroll posts
     * another message; addAdPage ignores those once the page exists.
     */
    private boolean adLoaded = false;
    private FileInfo postInfo;


    @Override
    public String getPageName() {
        return "多图查看页面";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_multi_pre;
    }

    @Override
    public void initViews() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        numberText = (TextView) findViewById(R.id.number);
    }

    @Override
    public void initData() {
        super.initData();
        // The isRegistered check keeps a repeated initData from registering twice, which EventBus
        // would reject with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        postInfo = (FileInfo) getIntent().getSerializableExtra("fileInfo");
        // With no post there is nothing to page, so the screen closes and the rest of setup is
        // skipped.
        if (postInfo == null) {
            GaTracker.trackEvent(this,"查看预览参数为null","查看多资源",null);
            finish();
            return;
        }

        // The native ad starts preloading before any page is built.
        PreviewNativeAdCache.getInstance().preloadAd(MainTabActivity.resolveActivity(this));

        // Each note keeps its own path, links and type (1 for video, 0 for image). The download
        // link, hashtag, title and date are copied from the post, so every page shares the post's
        // download link.
        for (Note note : postInfo.noteArray) {
            FileInfo fileInfo = new FileInfo();
            fileInfo.setFilePath(note.isVideo() ? note.getVideoPath(this) : note.getImagePath(this));
            fileInfo.setVideoLink(note.getVideoUrl());
            fileInfo.setImageLink(note.getImageUrl());
            fileInfo.setFileType(note.isVideo() ? 1 : 0);
            fileInfo.setDownloadLink(postInfo.getDownloadLink());
            fileInfo.setHashTag(postInfo.getHashTag());
            fileInfo.setTitle(postInfo.getTitle());
            fileInfo.setDate(postInfo.getDate());
            fileInfos.add(fileInfo);
            MediaPreviewFragment mediaPreviewFragment = MediaPreviewFragment.newInstance(fragmentCount++);
            mediaPreviewFragment.setFileInfo(fileInfo);
            fragments.add(mediaPreviewFragment);
        }
        pagerAdapter = new PreviewPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to three pages on each side of the current one alive while swiping.
        viewPager.setOffscreenPageLimit(3);
        // ViewPager does not call onPageSelected for the first page, so the counter and the
        // current fileInfo are set by hand for item 0.
        numberText.setText("1/" + fileInfos.size());
        fileInfo = fileInfos.get(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The page is added 100 ms later rather than inside this callback.
                if (adLoaded && state == ViewPager.SCROLL_STATE_SETTLING) {
                    // What 0 matches the only case in adPageHandler.handleMessage.
                    adPageHandler.sendEmptyMessageDelayed(0, 100);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Positions are 0-based: position 2 of 5 pages shows "3/5".
                numberText.setText((position + 1) + "/" + fileInfos.size());

                // The type-1000 page has no media of its own, so the parent postInfo becomes
                // current.
                if (fileInfos.get(position).getFileType() == 1000) {
                    fileInfo = postInfo;
                } else {
                    fileInfo = fileInfos.get(position);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        PreviewNativeAdCache.getInstance().onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        PreviewNativeAdCache.getInstance().onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        PreviewNativeAdCache.getInstance().detachAd();
        PreviewNativeAdCache.getInstance().release();
        Glide.get(this).clearMemory();
        // Queued messages are removed before adPageHandler is nulled; nulling the field alone would
        // not stop a pending addAdPage.
        adPageHandler.removeMessages(0);
        adPageHandler = null;
        System.gc();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RemoveEvent event) {
        String path = event.path;
        if (!TextUtils.isEmpty(path)) {
            // Closes only when the removed path equals the post's download link; an empty or null
            // path is ignored.
            if (path.equals(postInfo.getDownloadLink())) {
                finish();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AdEventMessage event) {
        // Only progress 1 marks the ad as ready; the page itself is added on the next settling
        // scroll.
        if (event.progress == 1) {
            com.orhanobut.logger.Logger.d("multi ad update");
            adLoaded = true;
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FinishActivityEvent event) {
        // Overrides the base handler; any FinishActivityEvent closes this screen.
        finish();
    }

    // Appends one extra page of file type 1000 after the ad has loaded, unless it is already there
    private void addAdPage() {
        boolean hasAdPage = false;
        for (FileInfo fileInfo : fileInfos) {
            if (fileInfo.getFileType() == 1000) {
                hasAdPage = true;
                break;
            }
        }
        if (hasAdPage) {
            return;
        }
        FileInfo fileInfo = new FileInfo();
        fileInfo.setFileType(1000);
        MediaPreviewFragment mediaPreviewFragment = MediaPreviewFragment.newInstance(fragmentCount++);
        mediaPreviewFragment.setFileInfo(fileInfo);
        fileInfos.add(fileInfo);
        fragments.add(mediaPreviewFragment);
        // The adapter is told its list grew so the new last page appears. The counter is rewritten
        // because the total changed, for example "2/4" becomes "2/5".
        pagerAdapter.notifyDataSetChanged();
        numberText.setText((viewPager.getCurrentItem() + 1) + "/" + fileInfos.size());
    }

}
