/*
 * Robolectric tests that run downloads end to end against a LocalServer: a post page fetched by
 * PageFetcher, parsed and saved to history; a direct web file through DownloadManagerHelper;
 * rejected or missing links; and unfinished downloads resumed after a restart. Full post links are
 * answered from the local server's matching paths, as each test puts a path such as /p/IMG/ and
 * then fetches the whole link. The test subscribes to DownloadProgressEvent on EventBus and
 * records every status it sees. It counts a file as done only when the file exists and an event
 * with status -3 named it.
 */
package com.dralavia.videodownloaderforinstagram.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dralavia.videodownloaderforinstagram.AppHost;
import com.dralavia.videodownloaderforinstagram.LocalServer;
import com.dralavia.videodownloaderforinstagram.db.HistoryManager;
import com.dralavia.videodownloaderforinstagram.event.DownloadProgressEvent;
import com.dralavia.videodownloaderforinstagram.vo.HistoryVo;
import com.dralavia.videodownloaderforinstagram.vo.HtmlVo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;

@RunWith(RobolectricTestRunner.class)
public class DownloadPipelineTest {

    private LocalServer server;
    private Context context;
    /**
     * Thread-safe sets let event delivery add entries while the polling loop reads them, without
     * locking.
     */
    private final Set<Byte> statuses = new CopyOnWriteArraySet<>();
    private final Set<String> completed = new CopyOnWriteArraySet<>();

    @Subscribe
    public void onEvent(DownloadProgressEvent event) {
        statuses.add(event.status);
        // Only status -3 records a file name, and allExist treats that as completion.
        if (event.status == -3) {
            completed.add(event.fileName);
        }
    }

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        AppHost.install();
        context = RuntimeEnvironment.getApplication();
        server = new LocalServer();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    private boolean allExist(final String... paths) {
        // Polls for up to 20000 ms, and every path must satisfy both conditions.
        return AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String path : paths) {
                    if (!new File(path).exists() || !completed.contains(path)) {
                        return false;
                    }
                }
                return true;
            }
        }, 20000);
    }

    @Test
    public void imagePostIsFetchedParsedSavedAndDownloaded() {
        String image = server.url("/media/sunset.jpg");
        server.put("/p/IMG/", LocalServer.postPage(image, null, "Sunset #sky", new String[]{"sky"}));
        server.put("/media/sunset.jpg", new byte[2048]);

        new PageFetcher().startDownload(context, "https://www.instagram.com/p/IMG/");

        // Trace: the stored file is named by the MD5 of the image URL plus .jpg, and its size
        // equals the 2048 bytes served. Status 3 must also have been seen during the download.
        String path = MediaTools.getImagePath(context, image);
        assertTrue(allExist(path));
        assertEquals(Md5Util.md5(image) + ".jpg", new File(path).getName());
        assertEquals(2048, new File(path).length());
        assertTrue(statuses.contains((byte) 3));
        List<HistoryVo> rows = HistoryManager.getInstance().findAllByUrl(context, "https://www.instagram.com/p/IMG/");
        assertEquals(1, rows.size());
        assertEquals("Sunset #sky", rows.get(0).getTitle());
        // The tags array ["sky"] is stored as " #sky", with a leading space, and an image post has
        // type 0.
        assertEquals(" #sky", rows.get(0).getHashTags());
        assertEquals(0, rows.get(0).getType());
    }

    @Test
    public void webFileLandsWithItsResolvedNameAndHistoryRow() {
        String link = server.url("/media/clip.mp4");
        server.put("/media/clip.mp4", new byte[3000]);

        DownloadManagerHelper.getInstance().download(context, link, "https://m.facebook.com/story", "My clip");

        // Trace: the title "My clip" becomes "My-clip", and the URL's file name is appended after
        // an underscore, giving "My-clip_clip.mp4". The row has type 2 and keeps the referring
        // page as its res link.
        String path = AppInfoHelper.getDownloadDir(context) + "/My-clip_clip.mp4";
        assertTrue(allExist(path));
        HistoryVo row = HistoryManager.getInstance().findAllByUrl(context, link).get(0);
        assertEquals("My-clip_clip.mp4", row.getFileName());
        assertEquals(2, row.getType());
        assertEquals("https://m.facebook.com/story", row.getResLink());
    }

    @Test
    public void badPagesAndLinksDownloadNothing() {
        // The page has no media in it, so parsing finds nothing to download.
        server.put("/p/NOIMG/", "<html><head><title>no image</title></head></html>");

        new PageFetcher().startDownload(context, "https://www.instagram.com/p/NOIMG/");
        // the answer is handed to the main thread and parsed there
        AppHost.idle(1000);
        // A link on another host is refused before any request is made, while the GONE path is
        // never put, so the server answers it as missing.
        new PageFetcher().startDownload(context, "https://example.com/p/OTHER/");
        new PageFetcher().startDownload(context, "https://www.instagram.com/p/GONE/");

        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return context.getString(com.dralavia.videodownloaderforinstagram.R.string.toast_404)
                        .equals(ShadowToast.getTextOfLatestToast());
            }
        }, 5000));
        // The page without media is fetched exactly once, and the other host's path is never
        // fetched. No row is saved for any of the three links.
        assertEquals(1, server.hits("/p/NOIMG/"));
        assertEquals(0, server.hits("/p/OTHER/"));
        assertTrue(HistoryManager.getInstance().hasNoRecent(context));
    }

    @Test
    public void unfinishedDownloadsFoundAtStartAreResumed() throws Exception {
        String old = server.url("/media/old.jpg");
        server.put("/media/old.jpg", new byte[1000]);
        HtmlVo saved = new HtmlVo();
        saved.url = "https://www.instagram.com/p/OLD/";
        saved.imageUrl = old;
        saved.title = "";
        saved.videoUrl = "";
        saved.hashTag = "";
        // The row is saved without its file, which leaves it unfinished.
        HistoryManager.getInstance().saveFromHtml(context, saved);
        // the app is started again: the unfinished list is loaded, then the next download resumes it
        AppHost.newProcess();
        EventBus.getDefault().register(this);
        // Loads the unfinished list and waits until it holds the single saved row.
        UnfinishedDownloads.getInstance().loadUnfinished(context);
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UnfinishedDownloads.getInstance().size() == 1;
            }
        }, 5000));
        String image = server.url("/media/new.jpg");
        server.put("/p/NEW/", LocalServer.postPage(image, null, null, new String[0]));
        server.put("/media/new.jpg", new byte[1000]);

        // Downloading a new post must also finish the old file, and the old row's download state
        // then becomes 2.
        new PageFetcher().startDownload(context, "https://www.instagram.com/p/NEW/");

        assertTrue(allExist(MediaTools.getImagePath(context, image), MediaTools.getImagePath(context, old)));
        assertEquals(2, HistoryManager.getInstance().findAllByUrl(context, saved.url).get(0).getDownloadState());
    }
}
