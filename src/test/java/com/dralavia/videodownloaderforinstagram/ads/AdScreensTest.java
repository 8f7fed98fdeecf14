/*
 * Robolectric tests of when the app shows ads: a full card ad after completed downloads, the same
 * ad on the splash path, a promotion card on its own screen, ad rows in the history list and an
 * extra page in a preview carousel. setUp starts a fresh process, installs the app host and serves
 * a 1024-byte /media.jpg from a LocalServer. It also saves a server config and a one-entry promote
 * list whose icon and cover are real PNG files, so ads load from local data. Tests trigger ads
 * through real downloads with DownloadManager. They then poll AppHost.idleUntil with a timeout
 * instead of asserting at once. Started activities are drained by opened, so each check consumes
 * the intents queued before it.
 */
package com.dralavia.videodownloaderforinstagram.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.cc.promote.prefs.AdChannelUtils;
import com.dralavia.videodownloaderforinstagram.AppHost;
import com.dralavia.videodownloaderforinstagram.LocalServer;
import com.dralavia.videodownloaderforinstagram.MainActivity;
import com.dralavia.videodownloaderforinstagram.MainTabActivity;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.SplashActivity;
import com.dralavia.videodownloaderforinstagram.activity.FullCardAdActivity;
import com.dralavia.videodownloaderforinstagram.activity.FunnyAdActivity;
import com.dralavia.videodownloaderforinstagram.activity.MultiPreActivity;
import com.dralavia.videodownloaderforinstagram.activity.SettingActivity;
import com.dralavia.videodownloaderforinstagram.db.HistoryManager;
import com.dralavia.videodownloaderforinstagram.download.DownloadManager;
import com.dralavia.videodownloaderforinstagram.fragment.HistoryFragment;
import com.dralavia.videodownloaderforinstagram.vo.FileInfo;
import com.dralavia.videodownloaderforinstagram.vo.HtmlVo;
import com.dralavia.videodownloaderforinstagram.vo.Note;
import com.dralavia.videodownloaderforinstagram.vo.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AdScreensTest {

    private Context context;
    private LocalServer server;
    /**
     * Counter that gives each download its own file, so its media-scan broadcast can be told apart
     * from earlier ones.
     */
    private int downloads;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        AppHost.install();
        context = RuntimeEnvironment.getApplication();
        server = new LocalServer();
        server.put("/media.jpg", new byte[1024]);
        // Default config for these tests, with an interval of 30 between full ads. Tests that need
        // a daily count or no interval save their own config over it.
        AdChannelUtils.saveServerConfig(context,
                "{\"ad_order\":[\"a-a-h\",\"s\"],\"show_really_ad\":1,\"interstitialad_update_interval\":30}");
        // A single promoted app, with icon and cover paths written by image.
        AdChannelUtils.savePromoteList(context, new JSONArray().put(new JSONObject()
                .put("package", "com.example.promoted").put("market_url", "market://details?id=com.example.promoted")
                .put("app_name", "Promoted").put("app_des", "An app").put("action", "Get")
                .put("app_icon", image("icon")).put("app_cover", image("cover"))).toString());
    }

    private String image(String name) throws Exception {
        // Writes a 20x10 ARGB PNG at quality 100 into the app's files directory and returns its
        // absolute path, for use as an image path in the promote list.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }

    @After
    public void tearDown() {
        // Stops the local server after each test.
        server.stop();
    }

    /**
     * A download that the app's downloader runs to its end: on completion it asks for a media scan
     * of the file, then posts its event.
     */
    private void downloadCompleted() {
        // The pre-increment yields download1.jpg, download2.jpg and so on, one name per call
        // within a test.
        final Uri file = Uri.fromFile(new File(context.getFilesDir(), "download" + (++downloads) + ".jpg"));
        DownloadManager.getInstance().start(server.url("/media.jpg"), file.getPath(), 0, false);
        // Completion is detected by any recorded broadcast whose data is this file's Uri, which is
        // the media-scan request, with a 10000 ms limit. Broadcasts from earlier downloads never
        // match because their file names differ.
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                    if (file.equals(intent.getData())) {
                        return true;
                    }
                }
                return false;
            }
        }, 10000));
    }

    private static void cardAdCached() {
        // Waits up to 5000 ms for the FullCardAdManager singleton to report a loaded ad.
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return FullCardAdManager.getInstance().hasCachedAd();
            }
        }, 5000));
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The next started screen of that class, the others passed over; null when none was started.
     */
    private static Intent opened(Class<? extends Activity> cls) {
        // Because it consumes the queue, a started check drops every intent up to its match, and a
        // later check cannot see those intents.
        Intent intent;
        while ((intent = nextStarted()) != null) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    private static boolean started(Class<? extends Activity> cls) {
        return opened(cls) != null;
    }

    @Test
    public void aCompletedDownloadShowsTheCardAdOnceItIsCachedAndAsTheDailyCountAndIntervalAllow() throws Exception {
        // This test's config allows two full ads a day, 30 apart.
        AdChannelUtils.saveServerConfig(context, "{\"ad_order\":[\"a-a-h\",\"s\"],\"show_really_ad\":1,"
                + "\"interstitialad_count\":2,\"interstitialad_update_interval\":30}");
        Robolectric.buildActivity(SettingActivity.class).setup();

        // Trace: download 1 finds no cached ad and shows nothing, and cardAdCached then waits for
        // the load. Download 2 shows the ad, the first of the day. Download 3 falls inside the
        // interval and is refused.
        downloadCompleted();
        assertFalse(started(FullCardAdActivity.class));
        cardAdCached();

        downloadCompleted();
        assertTrue(started(FullCardAdActivity.class));

        // a second show inside the interval is refused
        downloadCompleted();
        assertFalse(started(FullCardAdActivity.class));

        // started again with no interval: the second ad of the day shows, a third is refused
        AppHost.newProcess();
        AdChannelUtils.saveServerConfig(context, "{\"ad_order\":[\"a-a-h\",\"s\"],\"show_really_ad\":1,\"interstitialad_count\":2}");
        Robolectric.buildActivity(SettingActivity.class).setup();
        downloadCompleted();
        cardAdCached();

        downloadCompleted();
        assertTrue(started(FullCardAdActivity.class));

        downloadCompleted();
        assertFalse(started(FullCardAdActivity.class));
    }

    @Test
    public void aCardAdThatFailedToLoadIsLoadedAgainAtALaterDownload() throws Exception {
        // The real promote list is kept so it can be restored. Saving an empty list makes the card
        // ad load fail through two downloads, each followed by 300 ms of idling.
        String promoted = AdChannelUtils.getPromoteList(context);
        AdChannelUtils.savePromoteList(context, "[]");
        Robolectric.buildActivity(SettingActivity.class).setup();
        downloadCompleted();
        AppHost.idle(300);
        downloadCompleted();
        AppHost.idle(300);
        assertFalse(FullCardAdManager.getInstance().hasCachedAd());

        // After the list is restored, the very next download must load the ad, so an earlier
        // failed load does not stop later attempts.
        AdChannelUtils.savePromoteList(context, promoted);
        downloadCompleted();
        cardAdCached();
    }

    @Test
    public void closingTheSplashCardAdLeavesTheMainScreenOnTop() throws Exception {
        // no interval between full ads; the splash and its ad are on
        AdChannelUtils.saveServerConfig(context, "{\"ad_order\":[\"a-a-h\",\"s\"],\"show_really_ad\":1,\"splash_show\":1,\"splash_ad\":1}");
        User.getInstance(context).setDownloadDir("saved");
        User.getInstance(context).save(context);
        // The main screen is in front while the first download completes and the ad is cached. The
        // second download then finishes while that screen is stopped.
        ActivityController<MainActivity> before = Robolectric.buildActivity(MainActivity.class).setup();
        downloadCompleted();
        cardAdCached();
        // the user leaves, and a download finishes in the background
        before.pause().stop();
        downloadCompleted();

        // back through the launcher: the splash opens the main screen and the card ad over it
        Robolectric.buildActivity(MainTabActivity.class).setup();
        // The tab launcher is expected to start the splash, and opened finds that intent so the
        // splash can be built with it.
        Robolectric.buildActivity(SplashActivity.class, opened(SplashActivity.class)).setup();
        // 1500 ms of idling lets the splash reach the point where it starts the main screen and
        // then the card ad.
        AppHost.idle(1500);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, opened(MainActivity.class)).setup();
        Intent adIntent = opened(FullCardAdActivity.class);
        // The lifecycle order follows Android's: main pauses before the ad shows. On close the ad
        // pauses, main resumes, and only then is the ad stopped and destroyed.
        main.pause();
        ActivityController<FullCardAdActivity> ad = Robolectric.buildActivity(FullCardAdActivity.class, adIntent).setup();

        // The no button closes the ad.
        ad.get().findViewById(R.id.no).performClick();
        assertTrue(ad.get().isFinishing());
        ad.pause();
        main.resume();
        ad.stop().destroy();
        AppHost.idle(300);

        // After the ad closes, no second card ad may be started and the main screen must stay
        // open.
        assertFalse(started(FullCardAdActivity.class));
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void theFunnyScreenShowsThePromotionCardAndClosesWhenItIsUsed() {
        FunnyAdActivity activity = Robolectric.buildActivity(FunnyAdActivity.class).setup().get();
        // The promotion card is added into this container once it loads. The wait needs a child
        // that is actually shown, not just attached.
        final FrameLayout container = activity.findViewById(R.id.ly_funny_ad);
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return container.getChildCount() > 0 && container.getChildAt(0).isShown();
            }
        }, 5000));

        container.getChildAt(0).performClick();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCachedHistoryAdAddsAdRowsToTheHistoryList() throws Exception {
        // Saves three posts, A, B and C, to history before the main screen is launched.
        for (String id : new String[]{"A", "B", "C"}) {
            HtmlVo post = new HtmlVo();
            post.url = "https://www.instagram.com/p/" + id + "/";
            post.imageUrl = "http://media/" + id + ".jpg";
            post.videoUrl = "";
            post.title = id;
            post.hashTag = "";
            HistoryManager.getInstance().saveFromHtml(context, post);
        }
        final MainActivity main = (MainActivity) AppHost.launch(new Intent(context, MainActivity.class));
        final ListView list = AppHost.tab(main, HistoryFragment.class).findViewById(R.id.list_view);

        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A count of 4 means the three saved posts plus one ad row.
                return list.getAdapter().getCount() == 4;
            }
        }, 5000));
        // The ad row at position 2 shares the item row's layout. Its native ad part is visible
        // with one child, and the post part is gone.
        android.view.View row = list.getAdapter().getView(2, null, list);
        android.view.ViewGroup ad = row.findViewById(R.id.native_ad_layout);
        assertEquals(android.view.View.VISIBLE, ad.getVisibility());
        assertEquals(1, ad.getChildCount());
        assertEquals(android.view.View.GONE, row.findViewById(R.id.item_layout).getVisibility());
    }

    @Test
    public void aLoadedPreviewAdAddsAPageToTheCarousel() {
        FileInfo post = new FileInfo();
        // A post of file type 8 with two notes, which gives the preview two pages.
        post.setFileType(8);
        post.setDownloadLink("https://www.instagram.com/p/CAR/");
        Note first = new Note();
        Note second = new Note();
        post.noteArray.add(first);
        post.noteArray.add(second);
        final MultiPreActivity activity = Robolectric.buildActivity(MultiPreActivity.class,
                new Intent(context, MultiPreActivity.class).putExtra("fileInfo", post)).setup().get();
        final ViewPager pager = activity.findViewById(R.id.viewpager);
        // the preview ad loads while the first page shows
        AppHost.idle(1500);

        // Moving to the second page comes after the ad has had time to load, and the pager is then
        // expected to grow to three pages.
        pager.setCurrentItem(1, true);

        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getAdapter().getCount() == 3;
            }
        }, 5000));
        // The page counter must not read "2/2" once the third page is in.
        assertNotEquals("2/2", ((android.widget.TextView) activity.findViewById(R.id.number)).getText().toString());
    }
}
