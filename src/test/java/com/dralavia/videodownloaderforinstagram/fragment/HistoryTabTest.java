/*
 * Robolectric tests for the history tab of the main activity. setUp stores fifteen Instagram posts
 * in order, each with the files it needs: twelve older image posts, one image post, one video post
 * and one carousel. It then opens the tab at page 1 of the view pager. The tests check that rows
 * come eight to a page with the newest first, that new saves and download progress show up live,
 * that rows can be deleted one by one or all at once, and that tapping a row either opens its file
 * or downloads it again. Rows are read through the adapter's getView and counted through getCount.
 */
package com.dralavia.videodownloaderforinstagram.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dralavia.videodownloaderforinstagram.AppHost;
import com.dralavia.videodownloaderforinstagram.LocalServer;
import com.dralavia.videodownloaderforinstagram.MainActivity;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.activity.ImagePreActivity;
import com.dralavia.videodownloaderforinstagram.db.HistoryManager;
import com.dralavia.videodownloaderforinstagram.download.ActivityUtils;
import com.dralavia.videodownloaderforinstagram.vo.FileInfo;
import com.dralavia.videodownloaderforinstagram.vo.HtmlVo;
import com.dralavia.videodownloaderforinstagram.vo.Note;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class HistoryTabTest {

    private LocalServer server;
    private Context context;
    private MainActivity main;
    private ListView list;
    /**
     * Posts kept so the tests can check the files behind them and their history entries.
     */
    private HtmlVo image;
    private HtmlVo video;

    /**
     * Builds an unsaved post whose Instagram URL and title both come from the id, with an empty
     * hash tag; the id "I" gives the URL ending in /p/I/ and the title "Post I".
     */
    private HtmlVo post(String id, String imageUrl, String videoUrl) throws Exception {
        HtmlVo post = new HtmlVo();
        post.url = "https://www.instagram.com/p/" + id + "/";
        post.imageUrl = imageUrl;
        post.videoUrl = videoUrl;
        post.title = "Post " + id;
        post.hashTag = "";
        return post;
    }

    /**
     * Creates an empty file, creating its parent directories first; an existing file is left as it
     * is.
     */
    private static void touch(String path) throws IOException {
        new File(path).getParentFile().mkdirs();
        new File(path).createNewFile();
    }

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        AppHost.install();
        context = RuntimeEnvironment.getApplication();
        server = new LocalServer();
        // older posts, so the history has two pages of eight
        for (int i = 0; i < 12; i++) {
            HtmlVo older = post("O" + i, server.url("/o" + i + ".jpg"), "");
            touch(older.getImagePath(context));
            HistoryManager.getInstance().saveFromHtml(context, older);
            // The pauses keep the save times apart, so the newest-first order the tests check is
            // the order of saving: C, then V, then I, then the older posts.
            Thread.sleep(2);
        }
        image = post("I", server.url("/i.jpg"), "");
        touch(image.getImagePath(context));
        HistoryManager.getInstance().saveFromHtml(context, image);
        Thread.sleep(2);
        video = post("V", server.url("/v.jpg"), server.url("/v.mp4"));
        // For the video post the file is created at its video path, not at its image path.
        touch(video.getVideoPath(context));
        HistoryManager.getInstance().saveFromHtml(context, video);
        Thread.sleep(2);
        HtmlVo carousel = post("C", server.url("/c1.jpg"), "");
        // The carousel holds two image nodes and one video node, each parsed into a Note and added
        // in order.
        for (String node : new String[]{LocalServer.imageNode(server.url("/c1.jpg")), LocalServer.imageNode(server.url("/c2.jpg")),
                LocalServer.videoNode(server.url("/c3.jpg"), server.url("/c3.mp4"))}) {
            Note note = new Note();
            note.parseJsonFromHtml(new JSONObject(node));
            carousel.noteArray.add(note);
        }
        // The carousel's videoUrl holds the three notes as a JSON array.
        carousel.videoUrl = "[" + carousel.noteArray.get(0).toJsonObj() + "," + carousel.noteArray.get(1).toJsonObj() + ","
                + carousel.noteArray.get(2).toJsonObj() + "]";
        // Files are created only for the two image notes, which is why its row later shows 2/3.
        touch(carousel.noteArray.get(0).getImagePath(context));
        touch(carousel.noteArray.get(1).getImagePath(context));
        HistoryManager.getInstance().saveFromHtml(context, carousel);

        main = (MainActivity) AppHost.launch(new Intent(context, MainActivity.class));
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        list = AppHost.tab(main, HistoryFragment.class).findViewById(R.id.list_view);
        // Idling gives the list time to load its first page before any test reads it.
        AppHost.idle(300);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * getView builds a fresh row view from the adapter for the position, without reading the rows
     * on screen.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void postsAreListedNewestFirstAndFollowNewDownloads() throws Exception {
        // Only the first page of eight shows, although fifteen posts are stored.
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("Post C", title(0));
        assertEquals("Post V", title(1));
        assertEquals("Post I", title(2));
        assertEquals("2/3", ((TextView) row(0).findViewById(R.id.multi_number)).getText().toString());

        // the tab's view made again lists each post once
        list = AppHost.remakeTab(main, HistoryFragment.class).findViewById(R.id.list_view);
        assertEquals(8, list.getAdapter().getCount());

        HtmlVo fresh = post("N", server.url("/n.jpg"), "");
        // A save made while the tab is showing adds a ninth row at the top.
        HistoryManager.getInstance().saveFromHtml(context, fresh);
        AppHost.idle(300);
        assertEquals(9, list.getAdapter().getCount());
        assertEquals("Post N", title(0));

        // its download's progress shows on its row
        server.put("/n.jpg", new byte[400000]);
        ActivityUtils.download(context, fresh);
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The first child on screen is read here, not a new view from row(), because
                // progress updates go to the row being shown.
                TextView progress = list.getChildAt(0).findViewById(R.id.progress);
                return progress.getVisibility() == View.VISIBLE && progress.getText().toString().matches("[1-9][0-9]?%");
            }
        }, 5000));
    }

    @Test
    public void rowsAreDeletedOneByOneOrAllAtOnce() {
        // Row 2 is post I. Deleting it removes its image file and its history entry, and leaves
        // seven rows.
        row(2).findViewById(R.id.delete).performClick();
        AppHost.idle(300);
        assertFalse(new File(image.getImagePath(context)).exists());
        assertFalse(HistoryManager.getInstance().hasUrl(context, image.url));
        assertEquals(7, list.getAdapter().getCount());

        // scrolled to the end, every stored post is listed once
        for (int i = 0; i < 3; i++) {
            list.fling(20000);
            AppHost.idle(500);
        }
        // A set of titles the same size as the row count shows that no post is listed twice.
        java.util.Set<String> titles = new java.util.HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(title(i));
        }
        assertEquals(14, list.getAdapter().getCount());
        assertEquals(14, titles.size());

        // Menu items 1, 4 and 5 are clicked in this order; afterwards the list must empty, history
        // must have no recent posts, the video file must be deleted and the empty view must show.
        shadowOf(main).clickMenuItem(1);
        shadowOf(main).clickMenuItem(4);
        shadowOf(main).clickMenuItem(5);
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 0;
            }
        }, 5000));
        assertTrue(HistoryManager.getInstance().hasNoRecent(context));
        assertFalse(new File(video.getVideoPath(context)).exists());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void tappingARowOpensItsFileOrRestartsItsDownload() {
        // Post I's image file exists, so tapping its row opens the image preview with a FileInfo
        // that points to that file.
        list.performItemClick(row(2), 2, 0);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ImagePreActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(image.getImagePath(context), ((FileInfo) opened.getSerializableExtra("fileInfo")).getFilePath());

        server.put("/v.mp4", new byte[2048]);
        // With the video file deleted, tapping its row downloads it again; the wait ends once the
        // file holds the 2048 bytes served.
        new File(video.getVideoPath(context)).delete();
        list.performItemClick(row(1), 1, 0);
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new File(video.getVideoPath(context)).length() == 2048;
            }
        }, 10000));
    }
}
