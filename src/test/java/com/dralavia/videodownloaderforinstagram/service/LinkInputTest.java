/*
 * Robolectric tests that feed Instagram post links to the app in three ways: as a share intent, as
 * a clipboard copy while MainActivity is open, and as a clipboard copy while only the float window
 * service runs. Each test registers a post page, and sometimes its image, on a LocalServer. It
 * then checks through server hit counts and files on disk that the app fetched the post page and
 * downloaded the media. setUp starts a fresh process and server before each test, and tearDown
 * stops the server after it.
 */
package com.dralavia.videodownloaderforinstagram.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dralavia.videodownloaderforinstagram.AppHost;
import com.dralavia.videodownloaderforinstagram.LocalServer;
import com.dralavia.videodownloaderforinstagram.MainActivity;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.activity.ShareJumpActivity;
import com.dralavia.videodownloaderforinstagram.download.MediaTools;
import com.dralavia.videodownloaderforinstagram.fragment.InstagramFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Links that reach the app without a paste: a share, a copy while the main screen is open, a
 * copy while the app is in the background. Native graphics: the floating button's animators need
 * the platform's float setters.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkInputTest {

    private LocalServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        AppHost.install();
        context = RuntimeEnvironment.getApplication();
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Gives a condition for AppHost.idleUntil that turns true once the server has counted at least
     * one request for the path.
     */
    private Callable<Boolean> fetched(final String path) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.hits(path) > 0;
            }
        };
    }

    /**
     * Sets the primary clip as plain text; this is the same route a copy in another app takes.
     */
    private static void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * Sends an ACTION_SEND text/plain intent straight to ShareJumpActivity and runs it through
     * setup, returning the activity so its finishing state can be checked.
     */
    private static Activity share(String text) {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .setClassName(RuntimeEnvironment.getApplication(), ShareJumpActivity.class.getName());
        return Robolectric.buildActivity(ShareJumpActivity.class, share).setup().get();
    }

    @Test
    public void aSharedPostLinkOpensTheMainScreenWhichSubmitsIt() throws Exception {
        // The post page lists only an image, with no video and no carousel nodes.
        server.put("/p/ABC/", LocalServer.postPage(server.url("/m/abc.jpg"), null, null, new String[0]));

        // The link sits inside other words; the share_url checked below is only the link, with the
        // words around it removed.
        Activity jump = share("look at https://www.instagram.com/p/ABC/ now");

        // The jump activity finishes itself and leaves MainActivity's start intent queued.
        assertTrue(jump.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://www.instagram.com/p/ABC/", next.getStringExtra("share_url"));
        // Launching MainActivity from that intent makes it fetch the post page and fill the link
        // field of the download tab.
        MainActivity main = (MainActivity) AppHost.launch(next);
        assertTrue(AppHost.idleUntil(fetched("/p/ABC/"), 5000));
        EditText input = AppHost.tab(main, InstagramFragment.class).findViewById(R.id.url);
        assertEquals("https://www.instagram.com/p/ABC/", input.getText().toString());
    }

    @Test
    public void sharesWithoutAPostLinkOpenNothing() {
        // Text with no link and a link that is not an Instagram post both finish the jump activity
        // without starting anything.
        assertTrue(share("no link here").isFinishing());
        assertTrue(share("see https://example.com/page").isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aLinkCopiedWhileTheMainScreenIsOpenGoesToTheDownloadTab() throws Exception {
        server.put("/p/NEW/", LocalServer.postPage(server.url("/m/new.jpg"), null, null, new String[0]));
        server.put("/m/new.jpg", new byte[1000]);
        MainActivity main = (MainActivity) AppHost.launch(new Intent(context, MainActivity.class));
        EditText input = AppHost.tab(main, InstagramFragment.class).findViewById(R.id.url);

        // A copy while the main screen is open is enough for the app to fetch the page and then
        // save the image at the path MediaTools gives for its URL.
        copy("https://www.instagram.com/p/NEW/");
        assertTrue(AppHost.idleUntil(fetched("/p/NEW/"), 5000));
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new File(MediaTools.getImagePath(context, server.url("/m/new.jpg"))).exists();
            }
        }, 10000));

        // a link already in history is left alone
        input.setText("");
        copy("https://www.instagram.com/p/NEW/");
        // /p/NONE/ is never requested, so this call only idles for the full 500 ms; its result is
        // ignored.
        AppHost.idleUntil(fetched("/p/NONE/"), 500);
        // The field stays empty and the page was fetched only once, so the second copy of a link
        // already in history was ignored.
        assertEquals("", input.getText().toString());
        assertEquals(1, server.hits("/p/NEW/"));
    }

    @Test
    public void aLinkCopiedInTheBackgroundShowsTheFloatingButtonAndIsDownloaded() throws Exception {
        server.put("/p/BG/", LocalServer.postPage(server.url("/m/bg.jpg"), null, null, new String[0]));
        server.put("/m/bg.jpg", new byte[1000]);
        context.startService(new Intent(context, FloatWindowService.class));
        // The started float window service is run before the copy, so it is already listening when
        // the clip changes.
        AppHost.runStartedServices();

        copy("https://www.instagram.com/p/BG/");
        // The first service returned after the copy is the one checked below to be a
        // FloatingService.
        final Service floating = AppHost.runStartedServices().get(0);

        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new File(MediaTools.getImagePath(context, server.url("/m/bg.jpg"))).exists();
            }
        }, 10000));
        assertTrue(floating instanceof FloatingService);
        // The floating layout is private, so it is read by reflection to reach its button.
        Field layout = FloatingService.class.getDeclaredField("floatLayout");
        layout.setAccessible(true);
        final View button = ((View) layout.get(floating)).findViewById(R.id.float_id);
        // it slides in a moment after the service starts
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return button.getVisibility() == View.VISIBLE;
            }
        }, 2000));
        // Tapping the floating button starts MainActivity.
        button.performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
