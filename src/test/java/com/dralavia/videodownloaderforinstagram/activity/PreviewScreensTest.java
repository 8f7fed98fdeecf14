/*
 * Exercises the preview screens for saved posts: a single image in ImagePreActivity, and a
 * carousel in MultiPreActivity that leads to VideoPreActivity. Each test first writes a post
 * through HistoryManager and creates the files its paths point to. It turns the history row into a
 * FileInfo with ActivityUtils.toFileInfo and opens the screen with it as the "fileInfo" extra.
 * Menu clicks are then checked through the clipboard, toasts, started intents, and whether the
 * files and the history row are gone.
 */
package com.dralavia.videodownloaderforinstagram.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.dralavia.videodownloaderforinstagram.AppHost;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.common.ZoomImageView;
import com.dralavia.videodownloaderforinstagram.db.HistoryManager;
import com.dralavia.videodownloaderforinstagram.download.ActivityUtils;
import com.dralavia.videodownloaderforinstagram.vo.FileInfo;
import com.dralavia.videodownloaderforinstagram.vo.HistoryVo;
import com.dralavia.videodownloaderforinstagram.vo.HtmlVo;
import com.dralavia.videodownloaderforinstagram.vo.Note;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PreviewScreensTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // Only the process-wide reset is needed here; the screens are built directly, so neither
        // the launch path nor the device setup is used.
        AppHost.newProcess();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * A saved image post, its file on disk, as the history lists it.
     */
    private FileInfo savedImage(String hashTag) throws Exception {
        HtmlVo post = new HtmlVo();
        post.url = "https://www.instagram.com/p/IMG/";
        post.imageUrl = "http://media/img.jpg";
        post.videoUrl = "";
        post.title = "Sunset";
        post.hashTag = hashTag;
        // The file goes where the post's own image path points, so the screen and the delete step
        // find it; its folders may not exist yet.
        File file = new File(post.getImagePath(context));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // A real 40 by 20 PNG gives the image loader something to decode, and the zoom test waits
        // for exactly that.
        android.graphics.Bitmap.createBitmap(40, 20, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        HistoryManager.getInstance().saveFromHtml(context, post);
        // Read back by url, so the FileInfo is built from the row as stored rather than from the
        // HtmlVo in memory.
        HistoryVo row = HistoryManager.getInstance().findAllByUrl(context, post.url).get(0);
        return ActivityUtils.toFileInfo(context, row);
    }

    private ImagePreActivity open(FileInfo info) {
        // Built directly instead of through AppHost.launch, so the activities this screen starts
        // stay queued for the test to inspect.
        return Robolectric.buildActivity(ImagePreActivity.class,
                new Intent(context, ImagePreActivity.class).putExtra("fileInfo", info)).setup().get();
    }

    @Test
    public void anImageOpensZoomableWithItsMenu() throws Exception {
        // The stored tags begin with a space, and the copied text is expected without it.
        FileInfo info = savedImage(" #sky #sea");
        ImagePreActivity screen = open(info);
        final ZoomImageView zoom = screen.findViewById(R.id.iv_zoom);
        // The drawable arrives asynchronously; this runs the looper for up to 5 s of real time and
        // fails the test if the image never loads.
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return zoom.getDrawable() != null;
            }
        }, 5000));

        shadowOf(screen).clickMenuItem(R.id.action_copy_tags);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("#sky #sea", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(screen).clickMenuItem(R.id.action_share);
        // Share goes through a chooser: the started intent carries the real share intent in
        // EXTRA_INTENT, and that intent's EXTRA_STREAM must be the file's Uri.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(info.getFilePath())), share.getParcelableExtra(Intent.EXTRA_STREAM));

        shadowOf(screen).clickMenuItem(R.id.action_delete);
        // Delete must finish the screen, remove the file, and drop the history row for the post's
        // url.
        assertTrue(screen.isFinishing());
        assertFalse(new File(info.getFilePath()).exists());
        assertFalse(HistoryManager.getInstance().hasUrl(context, "https://www.instagram.com/p/IMG/"));
    }

    @Test
    public void copyingTagsOfAPostWithoutTagsSaysSo() throws Exception {
        ImagePreActivity screen = open(savedImage(""));

        shadowOf(screen).clickMenuItem(R.id.action_copy_tags);

        // An empty hash tag must give the no-hashtags toast instead of copying anything.
        assertEquals(context.getString(R.string.toast_no_hashtags), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCarouselPagesThroughItsItemsOpensItsVideoAndIsDeletedWhole() throws Exception {
        HtmlVo carousel = new HtmlVo();
        carousel.url = "https://www.instagram.com/p/CAR/";
        carousel.imageUrl = "http://m/1.jpg";
        carousel.title = "";
        carousel.hashTag = "";
        // Two carousel items, an image and a video, each parsed by Note from the same JSON keys a
        // post page uses.
        for (String node : new String[]{"{\"display_url\":\"http://m/1.jpg\",\"is_video\":false}",
                "{\"display_url\":\"http://m/2.jpg\",\"is_video\":true,\"video_url\":\"http://m/2.mp4\"}"}) {
            Note note = new Note();
            note.parseJsonFromHtml(new JSONObject(node));
            carousel.noteArray.add(note);
        }
        // The image item needs its image path and the video item its video path. Empty files are
        // enough, because only their existence and deletion are checked.
        File[] files = {new File(carousel.noteArray.get(0).getImagePath(context)), new File(carousel.noteArray.get(1).getVideoPath(context))};
        for (File file : files) {
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        // The carousel's items are stored in videoUrl as a JSON array of both notes; this is what
        // the history row carries and what MultiPreActivity pages through.
        carousel.videoUrl = "[" + carousel.noteArray.get(0).toJsonObj() + "," + carousel.noteArray.get(1).toJsonObj() + "]";
        HistoryManager.getInstance().saveFromHtml(context, carousel);
        FileInfo post = ActivityUtils.toFileInfo(context, HistoryManager.getInstance().findAllByUrl(context, carousel.url).get(0));
        MultiPreActivity screen = Robolectric.buildActivity(MultiPreActivity.class,
                new Intent(context, MultiPreActivity.class).putExtra("fileInfo", post)).setup().get();
        ViewPager pager = screen.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        // The counter shows the current page over the page count, starting at "1/2".
        assertEquals("1/2", ((TextView) screen.findViewById(R.id.number)).getText().toString());

        pager.setCurrentItem(1);
        // The counter changes on a page-change callback, so the looper runs briefly before the
        // check.
        AppHost.idle(200);
        assertEquals("2/2", ((TextView) screen.findViewById(R.id.number)).getText().toString());
        android.view.View videoPage = null;
        // The pager keeps several pages as children; the one whose video flag is visible is the
        // video item, and the last match wins.
        for (int i = 0; i < pager.getChildCount(); i++) {
            android.view.View page = pager.getChildAt(i).findViewById(R.id.video_flag);
            if (page != null && page.getVisibility() == android.view.View.VISIBLE) {
                videoPage = pager.getChildAt(i);
            }
        }
        assertNotNull(videoPage);
        videoPage.findViewById(R.id.video_preview).performClick();

        Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoPreActivity.class.getName(), video.getComponent().getClassName());
        assertTrue(video.getBooleanExtra("is_from_multi", false));
        FileInfo item = (FileInfo) video.getSerializableExtra("fileInfo");
        // The item is read from the FileInfo's own notes, which toFileInfo rebuilt from the stored
        // JSON, and must point at the video file.
        assertEquals(post.noteArray.get(1).getVideoPath(context), item.getFilePath());
        VideoPreActivity player = Robolectric.buildActivity(VideoPreActivity.class, video).setup().get();
        // The player must accept the item from the intent and not finish at once.
        assertFalse(player.isFinishing());

        // Delete on the video page removes the whole post
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        // Deleting must remove both items' files and the history row, not just the page that is
        // showing.
        assertTrue(screen.isFinishing());
        assertFalse(files[0].exists());
        assertFalse(files[1].exists());
        assertFalse(HistoryManager.getInstance().hasUrl(context, carousel.url));
    }
}
