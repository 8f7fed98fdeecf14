/*
 * Robolectric tests that drive the main activity's Facebook tab through its states: the help
 * screen, then an embedded WebView opened by the login button, a logout from the menu that must
 * clear the Facebook cookie, URL filtering in the WebView client, and surviving a rebuilt tab view
 * and a recreated activity. Two tests feed a download in, one through the page's script bridge and
 * one through the WebView's download listener. Both then follow the started DownloadDialogActivity
 * until the file from the LocalServer is on disk. setUp gives each test a fresh process, server
 * and launched activity, and tearDown stops the server.
 */
package com.dralavia.videodownloaderforinstagram.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.dralavia.videodownloaderforinstagram.AppHost;
import com.dralavia.videodownloaderforinstagram.LocalServer;
import com.dralavia.videodownloaderforinstagram.MainActivity;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.activity.DownloadDialogActivity;
import com.dralavia.videodownloaderforinstagram.activity.VideoPreActivity;
import com.dralavia.videodownloaderforinstagram.db.HistoryManager;
import com.dralavia.videodownloaderforinstagram.download.AppInfoHelper;
import com.dralavia.videodownloaderforinstagram.vo.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FacebookTabTest {

    /**
     * Local HTTP server that the download tests register bodies on; it is stopped after every test
     * so each test starts with an empty server.
     */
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
        // The current module is set and saved before the launch below, so the MainActivity started
        // next reads this saved value.
        User.getInstance(context).setCurrentModule(1);
        User.getInstance(context).save(context);
        main = (MainActivity) AppHost.launch(new Intent(context, MainActivity.class));
        // Root view of the FacebookFragment inside the launched activity; every view lookup in the
        // tests goes through it.
        tab = AppHost.tab(main, FacebookFragment.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The WebView is taken as the first child of its container, so this only works after the login
     * button has put a browser there; with an empty container getChildAt gives null.
     */
    private WebView browser() {
        return (WebView) ((ViewGroup) tab.findViewById(R.id.web_view_container)).getChildAt(0);
    }

    @Test
    public void helpFirstThenTheBrowserWhichLogsOut() {
        // Before any login the help layout is visible, and its first title asks the user to log
        // in.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.help_layout).getVisibility());
        assertTrue(((TextView) tab.findViewById(R.id.facebook_help_1_title)).getText().toString().contains("LOG IN"));

        // The click swaps the help layout for the WebView layout and loads the mobile Facebook
        // home page.
        tab.findViewById(R.id.login_facebook).performClick();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.web_view_layout).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.help_layout).getVisibility());
        assertEquals("https://m.facebook.com", shadowOf(browser()).getLastLoadedUrl());

        // The cookie is set by hand so that the logout below has something to clear and its effect
        // can be checked.
        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=1");
        // Menu item 2 opens an AlertDialog whose positive button confirms the logout.
        shadowOf(main).clickMenuItem(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the cookie removal run before the cookie is read back as null.
        AppHost.idle(200);
        assertNull(CookieManager.getInstance().getCookie("https://m.facebook.com"));
    }

    @Test
    public void onlyFacebookPagesOpenInTheBrowser() {
        tab.findViewById(R.id.login_facebook).performClick();
        WebView browser = browser();
        // The host is not Facebook, so this URL is not loaded and the last URL stays the home
        // page, even though facebook.com appears in its query string.
        shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, "https://www.example.com/share?from=facebook.com");
        assertEquals("https://m.facebook.com", shadowOf(browser).getLastLoadedUrl());
        // A Facebook story URL passes the filter and becomes the last loaded URL.
        shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, "https://m.facebook.com/story.php?id=1");
        assertEquals("https://m.facebook.com/story.php?id=1", shadowOf(browser).getLastLoadedUrl());
    }

    @Test
    public void theTabsViewMadeAgainAndAnErrorPageAfterRotationKeepWorking() throws Exception {
        // The rebuilt view of the tab must come back visible.
        assertEquals(View.VISIBLE, AppHost.remakeTab(main, FacebookFragment.class).getVisibility());

        // log out from the error page that a rotation restored
        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).setup();
        tab = AppHost.tab(rotated.get(), FacebookFragment.class);
        tab.findViewById(R.id.login_facebook).performClick();
        // An error is reported for the home page just before the recreate, so the rebuilt activity
        // starts from that error state.
        shadowOf(browser()).getWebViewClient().onReceivedError(browser(), -2, "offline", "https://m.facebook.com");
        // The cookie is set after the recreate, so only the rebuilt activity's menu and dialog can
        // clear it.
        rotated.recreate();
        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=1");
        shadowOf(rotated.get()).clickMenuItem(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(200);
        assertNull(CookieManager.getInstance().getCookie("https://m.facebook.com"));
    }

    /**
     * Follows the download dialog of the history row of the link to the end of its download.
     */
    private Activity followDialog(String link) throws Exception {
        // The expected path joins the download directory and the file name of the first history
        // row for the link, so the download must already be recorded; get(0) throws if no row
        // exists.
        String path = AppInfoHelper.getDownloadDir(context) + "/"
                + HistoryManager.getInstance().findAllByUrl(context, link).get(0).getFileName();
        // Taking the next started activity removes it from the queue, so each download can be
        // followed only once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DownloadDialogActivity.class.getName(), intent.getComponent().getClassName());
        final Activity dialog = Robolectric.buildActivity(DownloadDialogActivity.class, intent).setup().get();
        // The dialog shows only the file's name, without the directory part of the path.
        assertEquals(new File(path).getName(), ((TextView) dialog.findViewById(R.id.name)).getText().toString());
        // The hide button's text turns into the open_file string once the download has ended; this
        // waits up to 10 seconds for that change.
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog.getString(R.string.open_file).equals(((TextView) dialog.findViewById(R.id.hide)).getText().toString());
            }
        }, 10000));
        assertTrue(new File(path).exists());
        return dialog;
    }

    @Test
    public void aVideoHandedToTheScriptBridgeIsDownloadedAndOpened() throws Exception {
        tab.findViewById(R.id.login_facebook).performClick();
        String link = server.url("/video/clip.mp4");
        // 4096 zero bytes are served at the clip's path, so the download has a real body to write.
        server.put("/video/clip.mp4", new byte[4096]);
        // The WebView exposes the bridge to page script under the name FBDownloader.
        Object bridge = shadowOf(browser()).getJavascriptInterface("FBDownloader");
        // The bridge's class is reached by reflection and made accessible, because only its object
        // is available here.
        Method processVideo = bridge.getClass().getMethod("processVideo", String.class, String.class);
        processVideo.setAccessible(true);

        processVideo.invoke(bridge, link, "video");
        // peekNextStartedActivity leaves the intent queued for followDialog. The wait's result is
        // not asserted, and a missing start fails inside followDialog instead.
        AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        }, 2000);

        Activity dialog = followDialog(link);
        // The stored file name keeps the last segment of the link, clip.mp4.
        assertTrue(HistoryManager.getInstance().findAllByUrl(context, link).get(0).getFileName().endsWith("clip.mp4"));
        // After the download has ended, the hide button opens the video preview rather than hiding
        // the dialog.
        dialog.findViewById(R.id.hide).performClick();
        assertEquals(VideoPreActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFileGivenToTheDownloadListenerIsDownloaded() throws Exception {
        tab.findViewById(R.id.login_facebook).performClick();
        String link = server.url("/files/report.pdf");
        server.put("/files/report.pdf", new byte[2048]);

        // The listener is called with a PDF MIME type, no content disposition and a length that
        // matches the 2048-byte body served above.
        shadowOf(browser()).getDownloadListener().onDownloadStart(link, "agent", null, "application/pdf", 2048);

        followDialog(link);
        // A file from the download listener is stored in history with type 7.
        assertEquals(7, HistoryManager.getInstance().findAllByUrl(context, link).get(0).getType());
    }
}
