/*
 * Robolectric tests of the history store and of saved user settings. The test object itself
 * subscribes to EventBus and keeps the HistoryVo of each HistoryEvent in added, so each save can
 * be checked by the event it posts. The first test takes records through save, lookup, paging,
 * flagging, update and deletion. The second saves User settings and reads them back after a fresh
 * process.
 */
package com.dralavia.videodownloaderforinstagram.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dralavia.videodownloaderforinstagram.AppHost;
import com.dralavia.videodownloaderforinstagram.download.UnfinishedDownloads;
import com.dralavia.videodownloaderforinstagram.event.HistoryEvent;
import com.dralavia.videodownloaderforinstagram.vo.HistoryVo;
import com.dralavia.videodownloaderforinstagram.vo.HtmlVo;
import com.dralavia.videodownloaderforinstagram.vo.User;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryStoreTest {

    private Context context;
    /**
     * Only filled while the test is registered on EventBus.
     */
    private final List<HistoryVo> added = new ArrayList<>();

    @Subscribe
    public void onEvent(HistoryEvent event) {
        added.add(event.history);
    }

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        context = RuntimeEnvironment.getApplication();
    }

    private static HtmlVo post(String url, String image) {
        // The built post has no video, a caption made of "caption " plus the URL, and the hashtag
        // " #a".
        HtmlVo vo = new HtmlVo();
        vo.url = url;
        vo.imageUrl = image;
        vo.videoUrl = "";
        vo.title = "caption " + url;
        vo.hashTag = " #a";
        return vo;
    }

    @Test
    public void savedPostIsFoundMarkedDownloadedAndRemoved() throws Exception {
        // Registration covers just the two saves, so exactly their two events are counted.
        EventBus.getDefault().register(this);
        HistoryManager history = HistoryManager.getInstance();
        history.saveFromHtml(context, post("https://www.instagram.com/p/A/", "http://media/a.jpg"));
        // The short pause gives B a later date than A. The newest-first paging and the delete by
        // A's date both rely on the two rows having different dates.
        Thread.sleep(2);
        history.saveFromHtml(context, post("https://www.instagram.com/p/B/", "http://media/b.jpg"));
        EventBus.getDefault().unregister(this);

        assertEquals(2, added.size());
        assertTrue(history.hasUrl(context, "https://www.instagram.com/p/A/"));
        assertFalse(history.hasUrl(context, "https://www.instagram.com/p/C/"));
        // Saving a post turns on the red dot flag.
        assertTrue(User.getInstance(context).isShowRedDot());
        // newest first, one per page
        assertEquals("https://www.instagram.com/p/B/", history.findPage(context, 1, 0).get(0).getUrl());
        assertEquals("https://www.instagram.com/p/A/", history.findPage(context, 1, 1).get(0).getUrl());
        // the files are missing, so both rows wait in the unfinished list
        assertEquals(2, history.findFlagged(context).size());
        assertEquals(2, UnfinishedDownloads.getInstance().size());

        HistoryVo a = history.findAllByUrl(context, "https://www.instagram.com/p/A/").get(0);
        // Moving A to state 2 takes it out of the flagged set, so the count drops from 2 to 1.
        a.setDownloadState(2);
        history.updateRecord(context, a);
        assertEquals(1, history.findFlagged(context).size());

        // Deleting by A's date removes only A, and B keeps the recent history non-empty.
        history.deleteByDate(context, a.getDate());
        assertFalse(history.hasUrl(context, "https://www.instagram.com/p/A/"));
        assertFalse(history.hasNoRecent(context));
    }

    @Test
    public void settingsSurviveANewInstance() throws Exception {
        User user = User.getInstance(context);
        // Four fields are changed and saved. After the restart each must read back, and the
        // untouched isEnableMobvista must stay true.
        user.setCurrentModule(1);
        user.setDownloadDir("saved_1234");
        user.setDownloadFinishedNumber(3);
        user.setEnableGa(false);
        user.save(context);

        AppHost.newProcess();
        User again = User.getInstance(context);
        assertEquals(1, again.getCurrentModule());
        assertEquals("saved_1234", again.getDownloadDir());
        assertEquals(3, again.getDownloadFinishedNumber());
        assertFalse(again.isEnableGa());
        assertTrue(again.isEnableMobvista());
    }
}
