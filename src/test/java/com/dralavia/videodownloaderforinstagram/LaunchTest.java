/*
 * Checks how the app starts and what its main screen does, with Robolectric as the host. Each test
 * resets the process-wide state and sets up the device, then either launches from the launcher
 * entry or opens MainActivity through AppHost.launch. launch follows every activity the app starts
 * and returns the screen that stays open. The tests cover a first run choosing a download folder,
 * a returning user, the tabs and drawer, the restart after a module switch, a post link on the
 * clipboard, and the warning shown when free space is low.
 */
package com.dralavia.videodownloaderforinstagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;

import com.dralavia.videodownloaderforinstagram.activity.EmptyActivity;
import com.dralavia.videodownloaderforinstagram.activity.SettingActivity;
import com.dralavia.videodownloaderforinstagram.download.AppInfoHelper;
import com.dralavia.videodownloaderforinstagram.fragment.FacebookFragment;
import com.dralavia.videodownloaderforinstagram.fragment.InstagramFragment;
import com.dralavia.videodownloaderforinstagram.vo.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // Reset before the device is set up, so a User or folder choice left by an earlier test
        // cannot turn a first run into a returning one.
        AppHost.newProcess();
        // Registers plenty of free space on "/"; the low-space test registers its own figures for
        // the data directory after this.
        AppHost.install();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * The launcher entry is MainTabActivity, but the tests expect the returned screen to be
     * MainActivity, because launch keeps following the activities that start.
     */
    private Activity launchFromIcon() throws Exception {
        return AppHost.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, MainTabActivity.class.getName()));
    }

    @Test
    public void aFirstRunChoosesADownloadFolderAndOpensTheMainScreen() throws Exception {
        assertTrue(launchFromIcon() instanceof MainActivity);
        String folder = User.getInstance(context).getDownloadDir();
        // With no stored folder and no marked folder on storage, the chosen name starts with
        // "saved_".
        assertTrue(folder.startsWith("saved_"));
        // the download tab marks the folder as the app's
        assertTrue(new File(AppInfoHelper.getDownloadDir(context), AppInfoHelper.getMarkerFileName()).exists());
    }

    @Test
    public void aFirstRunReusesTheFolderThatHoldsTheMarker() throws Exception {
        // Two folders under InstaSave, and only "mine" holds the marker file, so the test shows
        // that the marker decides which folder a first run reuses.
        File mine = new File(Environment.getExternalStorageDirectory(), "InstaSave/mine");
        mine.mkdirs();
        new File(mine, AppInfoHelper.getMarkerFileName()).createNewFile();
        new File(Environment.getExternalStorageDirectory(), "InstaSave/other").mkdirs();

        launchFromIcon();

        assertEquals("mine", User.getInstance(context).getDownloadDir());
    }

    @Test
    public void aReturningUserGoesStraightToTheMainScreen() throws Exception {
        // A saved download folder is what makes the user a returning one: the stored value must
        // come through the launch unchanged.
        User.getInstance(context).setDownloadDir("mine");
        User.getInstance(context).save(context);

        Activity main = launchFromIcon();

        assertTrue(main instanceof MainActivity);
        assertEquals("mine", User.getInstance(context).getDownloadDir());
    }

    @Test
    public void theMainScreenHasItsTabsAndDrawer() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch(new Intent(context, MainActivity.class));
        TabLayout tabs = main.findViewById(R.id.tablayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals(context.getString(R.string.instagram), tabs.getTabAt(0).getText().toString());
        assertEquals(context.getString(R.string.nav_history), tabs.getTabAt(1).getText().toString());

        // The drawer's history item moves the pager to the second page, index 1.
        main.findViewById(R.id.ly_nav_history).performClick();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());

        main.findViewById(R.id.ly_nav_setting).performClick();
        // getNextStartedActivity also takes this intent off the queue, so restartIntent later
        // waits for the restart and does not pick up the settings screen.
        assertEquals(SettingActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // Switching to the Facebook module stores module 1 and restarts the main screen through
        // EmptyActivity after a delay; launch then follows from EmptyActivity to the new main
        // screen.
        main.findViewById(R.id.ly_nav_facebook).performClick();
        Activity restarted = AppHost.launch(restartIntent());
        assertEquals(1, User.getInstance(context).getCurrentModule());
        assertTrue(main.isFinishing());
        // tab throws AssertionError when no FacebookFragment is present, so this call is itself
        // the check.
        AppHost.tab((MainActivity) restarted, FacebookFragment.class);
    }

    /**
     * The main screen restarts through EmptyActivity a moment after a module switch.
     */
    private static Intent restartIntent() {
        AppHost.idleUntil(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent queued for the getNextStartedActivity below; the wait
                // runs the looper for up to 1000 ms of real time.
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        }, 1000);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // If nothing started in time, next is null and this line fails with a NullPointerException
        // rather than an assertion message.
        assertEquals(EmptyActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void aPostLinkOnTheClipboardBringsAFacebookUserToTheInstagramModule() throws Exception {
        // Module 1 is the Facebook module, as the module-switch test shows.
        User.getInstance(context).setCurrentModule(1);
        User.getInstance(context).save(context);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("url", "https://www.instagram.com/p/NEW/"));

        MainActivity main = (MainActivity) AppHost.launch(new Intent(context, MainActivity.class));

        AppHost.tab(main, InstagramFragment.class);
        // The clipboard link must switch the stored module back to 0 and show the Instagram tab.
        assertEquals(0, User.getInstance(context).getCurrentModule());
    }

    @Test
    public void lowFreeSpaceIsToldAndClosesTheScreen() throws Exception {
        // The arguments are 100000 blocks in total, with 1000 free and 1000 available, registered
        // on the data directory only.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 1000, 1000);

        MainActivity main = (MainActivity) AppHost.launch(new Intent(context, MainActivity.class));
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper messages the click posted, so that the screen's finish has happened
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main.isFinishing());
    }
}
