/*
 * Robolectric tests that drive the settings screen and the app's prompts through their real views
 * and dialogs. Each test begins with AppHost.newProcess and then builds a SettingActivity where it
 * needs one. Rows are tapped by their title, and the test then inspects what the app stored or
 * started: a saved language and switch, mail intents, update and rate dialogs, and a store page
 * opened by a promotion screen. Started activities are read back in the order they were started,
 * and each nextStarted call consumes one of them.
 */
package com.dralavia.videodownloaderforinstagram.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.cc.promote.prefs.AdChannelUtils;
import com.dralavia.videodownloaderforinstagram.AppHost;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.dialog.ExtraInitializer;
import com.dralavia.videodownloaderforinstagram.download.LanguagePreferences;
import com.dralavia.videodownloaderforinstagram.download.RateUsHelper;
import com.dralavia.videodownloaderforinstagram.vo.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndPromptsTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * setup() runs the whole create, start and resume sequence, so the list is laid out and the
     * rows can be clicked before the test touches them.
     */
    private SettingActivity settings() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /**
     * Taps the settings row of the given title.
     */
    private static void tap(SettingActivity screen, int titleId) {
        // Each row view is built fresh from the adapter with getView(i, null, list), so the search
        // does not depend on which rows the ListView has laid out. The search matches the visible
        // title against the string resource, and the first match wins. With no match, the
        // AssertionError fails the test and names the missing title.
        ListView list = screen.findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.title);
            if (title.getText().toString().equals(screen.getString(titleId))) {
                // performItemClick runs the screen's item-click listener the same way a real tap
                // would.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
                return;
            }
        }
        throw new AssertionError("no row " + screen.getString(titleId));
    }

    /**
     * Returns and removes the oldest started-activity intent not yet read, or null when none is
     * left.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aChosenLanguageIsKeptAndUsedByTheNextScreen() {
        SettingActivity screen = settings();
        tap(screen, R.string.language_txt);
        // Tapping the language row shows an AlertDialog, and getLatestDialog returns the most
        // recently shown dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the thirteenth entry (index 12) of the dialog's list.
        dialog.getListView().performItemClick(dialog.getListView().getAdapter().getView(12, null, dialog.getListView()), 12, 0);

        // The -1 default makes a missing save fail as -1 rather than pass by chance.
        assertEquals(12, LanguagePreferences.getLanguageIndex(context, "langage_index", -1));
        // The screen finishes after a choice, so the language is only checked on a newly built
        // screen.
        assertTrue(screen.isFinishing());
        SettingActivity next = settings();
        // A settings screen built after the choice must show its toolbar title in the chosen
        // language, so the stored index is applied when a screen is created.
        assertEquals("Einstellungen", ((Toolbar) next.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void theVideoCoverSwitchIsSaved() {
        // A single tap is expected to turn the switch on, so the switch must start out off.
        tap(settings(), R.string.download_video_cover);
        assertTrue(User.getInstance(context).isDownloadVideoCover());

        // The value must survive the restart, so the tap has to write it to storage and not only
        // set it on the User instance.
        AppHost.newProcessQuietly();
        assertTrue(User.getInstance(context).isDownloadVideoCover());
    }

    @Test
    public void feedbackAndFeatureRequestsAreMailedToTheApp() {
        SettingActivity screen = settings();
        tap(screen, R.string.nav_feedback);
        // The intents are read right after each tap, so the feedback mail and the feature-request
        // mail cannot be mixed up.
        Intent feedback = nextStarted();
        tap(screen, R.string.request_new_feature);
        Intent request = nextStarted();

        // Both mails must share the send action and the single recipient; only their subjects
        // differ.
        for (Intent mail : new Intent[]{feedback, request}) {
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertArrayEquals(new String[]{"contact@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        }
        assertEquals(context.getString(R.string.mail_title_feedback), feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(context.getString(R.string.mail_title_request_new_feature), request.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aNewerVersionIsOfferedEveryFifthCallUnlessItIsInstalled() {
        // The saved server config announces an update with a package name, a market URL and an
        // info text, which checkUpdate reads.
        AdChannelUtils.saveServerConfig(context, "{\"update\":{\"app_ver\":99,\"package\":\"com.example.newer\","
                + "\"url_market\":\"market://details?id=com.example.newer\",\"info\":\"A newer version\"}}");
        SettingActivity screen = settings();
        int shown = 0;
        // Trace over six calls: call 1 shows the dialog, calls 2 to 5 show nothing, and call 6
        // shows it again, so shown ends at 2.
        for (int call = 1; call <= 6; call++) {
            // The reset clears the latest dialog, so a null afterwards means this call showed
            // nothing.
            ShadowDialog.reset();
            new ExtraInitializer().checkUpdate(screen);
            if (ShadowDialog.getLatestDialog() != null) {
                shown++;
                assertTrue(call == 1 || call == 6);
            }
        }
        assertEquals(2, shown);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the button click, so the market intent
        // has been started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("market://details?id=com.example.newer"), nextStarted().getData());

        // Once the announced package is registered as installed, five calls in a row, which
        // include a point where a show would fall due, must all show nothing.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.newer";
        shadowOf(context.getPackageManager()).installPackage(installed);
        for (int call = 1; call <= 5; call++) {
            ShadowDialog.reset();
            new ExtraInitializer().checkUpdate(screen);
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void theRatePromptComesAtTheFifthCheck() {
        SettingActivity screen = settings();
        // Checks 1 to 4 show no dialog; only the fifth check shows the rate prompt.
        for (int check = 1; check <= 4; check++) {
            new RateUsHelper().checkRateUs(screen);
        }
        assertNull(ShadowDialog.getLatestDialog());

        new RateUsHelper().checkRateUs(screen);

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Showing the prompt must leave the isGuideFacebook flag false.
        assertFalse(User.getInstance(context).isGuideFacebook());
    }

    @Test
    public void theVideoEditorPromotionOpensItsStorePage() {
        // Clicking the promo view must open the store page by its web URL and finish the promotion
        // screen.
        PromoInshotActivity promo = Robolectric.buildActivity(PromoInshotActivity.class).setup().get();

        promo.findViewById(R.id.promo_inshot).performClick();

        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.camerasideas.instashot"), nextStarted().getData());
        assertTrue(promo.isFinishing());
    }
}
