/*
 * Robolectric tests of the download tab on the main screen, driven through its URL field, check
 * and paste buttons, keyboard action and FAB menu. setUp launches MainActivity and keeps the
 * InstagramFragment's view as tab. The callables shown, text and exist look views up on each poll,
 * and waitFor polls them for up to 10000 ms while fetches and downloads finish. Posts are served
 * as pages built with LocalServer.postPage. Each test checks the card shown, the remaining-task
 * count, saved files, toasts, share and clipboard output, or the answers to unsupported, failing
 * and empty input.
 */
package com.dralavia.videodownloaderforinstagram.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dralavia.videodownloaderforinstagram.AppHost;
import com.dralavia.videodownloaderforinstagram.LocalServer;
import com.dralavia.videodownloaderforinstagram.MainActivity;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.download.MediaTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DownloadTabTest {

    private LocalServer server;
    private Context context;
    private MainActivity main;
    private View tab;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        AppHost.install();
        context = RuntimeEnvironment.getApplication();
        server = new LocalServer();
        main = (MainActivity) AppHost.launch(new Intent(context, MainActivity.class));
        tab = AppHost.tab(main, InstagramFragment.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private boolean waitFor(Callable<Boolean> condition) {
        return AppHost.idleUntil(condition, 10000);
    }

    private Callable<Boolean> shown(final int id) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The view is looked up again on each poll, so a view replaced in the meantime is
                // still found.
                return tab.findViewById(id).getVisibility() == View.VISIBLE;
            }
        };
    }

    private Callable<Boolean> text(final int id, final String expected) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(((TextView) tab.findViewById(id)).getText().toString());
            }
        };
    }

    private Callable<Boolean> exist(final String... paths) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Checks only that the files exist; unlike the pipeline tests, no completion event
                // is required.
                for (String path : paths) {
                    if (!new File(path).exists()) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    /**
     * Sets the field and clicks check; an empty string is passed to test empty input.
     */
    private void type(String link) {
        ((EditText) tab.findViewById(R.id.url)).setText(link);
        tab.findViewById(R.id.check).performClick();
    }

    @Test
    public void anImagePostShowsItsCardAndDownloadsWithProgress() {
        String image = server.url("/media/img.jpg");
        server.put("/p/IMG/", LocalServer.postPage(image, null, "Sunset #sky", new String[]{"sky"}));
        server.put("/media/img.jpg", new byte[4096]);

        type("https://www.instagram.com/p/IMG/");

        // A single-image post queues one task, so the counter reads "1 left", while the three-item
        // carousel below reads "3 left".
        assertTrue(waitFor(text(R.id.tv_total_task, "1 left")));
        assertTrue(waitFor(exist(MediaTools.getImagePath(context, image))));
        assertTrue(waitFor(shown(R.id.ly_img)));
        assertEquals("Sunset #sky", ((TextView) tab.findViewById(R.id.tag)).getText().toString());
        assertEquals(View.GONE, tab.findViewById(R.id.ly_video).getVisibility());
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return context.getString(R.string.toast_img_save_finish).equals(ShadowToast.getTextOfLatestToast());
            }
        }));

        // the FAB menu acts on the shown post
        tab.findViewById(R.id.fab_download).performClick();
        // The share entry starts a chooser, and the real share intent, carrying the saved file's
        // Uri as its stream, is wrapped in EXTRA_INTENT.
        tab.findViewById(R.id.download_share).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(MediaTools.getImagePath(context, image))), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The toast is cleared and the looper idled so that the wait below can only pass on a new
        // save toast, not the earlier one.
        ShadowToast.reset();
        AppHost.idle(300);
        tab.findViewById(R.id.fab_download).performClick();
        tab.findViewById(R.id.download_img).performClick();
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return context.getString(R.string.toast_img_save_finish).equals(ShadowToast.getTextOfLatestToast());
            }
        }));
        // The copied tag is "#sky" without the leading space that history stores.
        tab.findViewById(R.id.tv_copy_hashtag).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("#sky", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // the same link again is already in history: the History tab opens
        type("https://www.instagram.com/p/IMG/");
        // A link already in history is not downloaded again. A toast says so and the pager
        // switches to item 1, the History tab.
        assertEquals(context.getString(R.string.lib_have_download), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void aPastedVideoPostShowsItsPlayMarkAndDownloads() {
        String image = server.url("/media/cover.jpg");
        String video = server.url("/media/clip.mp4");
        server.put("/p/VID/", LocalServer.postPage(image, video, "Clip", new String[0]));
        server.put("/media/clip.mp4", new byte[4096]);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Paste reads this clip into the field and starts the check. Only the video file is
        // served, and it must be saved under the video path.
        clipboard.setPrimaryClip(ClipData.newPlainText("url", "https://www.instagram.com/p/VID/"));

        tab.findViewById(R.id.paste).performClick();

        assertTrue(waitFor(shown(R.id.ly_video)));
        assertTrue(waitFor(exist(MediaTools.getVideoPath(context, video))));
        assertEquals("https://www.instagram.com/p/VID/", ((EditText) tab.findViewById(R.id.url)).getText().toString());
    }

    @Test
    public void aCarouselPostShowsItsMarkAndDownloadsEveryItem() {
        String a = server.url("/media/a.jpg");
        String b = server.url("/media/b.jpg");
        String clip = server.url("/media/c.mp4");
        // The main image is a. The carousel holds two image nodes and one video node, and only the
        // three media files are served.
        server.put("/p/CAR/", LocalServer.postPage(a, null, "Three", new String[0], LocalServer.imageNode(a),
                LocalServer.imageNode(b), LocalServer.videoNode(server.url("/media/c.jpg"), clip)));
        for (String media : new String[]{"/media/a.jpg", "/media/b.jpg", "/media/c.mp4"}) {
            server.put(media, new byte[4096]);
        }
        EditText input = tab.findViewById(R.id.url);
        input.setText("https://www.instagram.com/p/CAR/");

        // The done action on the keyboard starts the check just as the check button does.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertTrue(waitFor(text(R.id.tv_total_task, "3 left")));
        assertTrue(waitFor(shown(R.id.multi_icon)));
        assertTrue(waitFor(exist(MediaTools.getImagePath(context, a), MediaTools.getImagePath(context, b),
                MediaTools.getVideoPath(context, clip))));
    }

    @Test
    public void unsupportedFailedAndEmptyInputsAreAnswered() {
        EditText input = tab.findViewById(R.id.url);
        // A link on another host turns the field's text red, shows the supported-sources toast and
        // hides the how-to layout.
        input.setText("https://example.com/p/X/");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((EditText) tab.findViewById(R.id.url)).getCurrentTextColor() == context.getResources().getColor(R.color.red);
            }
        }));
        assertEquals(context.getString(R.string.support_download_from), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, tab.findViewById(R.id.ly_howto).getVisibility());

        // With the server stopped the fetch fails, and a retry label must appear among the visible
        // texts of the main window.
        server.stop();
        type("https://www.instagram.com/p/DOWN/");
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.visibleTexts(main.getWindow().getDecorView()).contains(context.getString(R.string.retry));
            }
        }));

        // Empty input brings the how-to layout back.
        type("");
        assertTrue(waitFor(shown(R.id.ly_howto)));
    }
}
