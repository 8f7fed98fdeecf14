package com.dralavia.videodownloaderforinstagram.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.cc.promote.prefs.AdChannelUtils;
import com.dralavia.videodownloaderforinstagram.AppHost;
import com.dralavia.videodownloaderforinstagram.MainActivity;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.activity.FullCardAdActivity;
import com.dralavia.videodownloaderforinstagram.activity.FunnyAdActivity;
import com.dralavia.videodownloaderforinstagram.activity.MultiPreActivity;
import com.dralavia.videodownloaderforinstagram.activity.SettingActivity;
import com.dralavia.videodownloaderforinstagram.db.HistoryManager;
import com.dralavia.videodownloaderforinstagram.event.DownloadProgressEvent;
import com.dralavia.videodownloaderforinstagram.fragment.HistoryFragment;
import com.dralavia.videodownloaderforinstagram.vo.FileInfo;
import com.dralavia.videodownloaderforinstagram.vo.HtmlVo;
import com.dralavia.videodownloaderforinstagram.vo.Note;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AdScreensTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        AppHost.newProcess();
        AppHost.install();
        context = RuntimeEnvironment.getApplication();
        AdChannelUtils.saveServerConfig(context,
                "{\"ad_order\":[\"a-a-h\",\"s\"],\"show_really_ad\":1,\"interstitialad_update_interval\":30}");
        AdChannelUtils.savePromoteList(context, new JSONArray().put(new JSONObject()
                .put("package", "com.example.promoted").put("market_url", "market://details?id=com.example.promoted")
                .put("app_name", "Promoted").put("app_des", "An app").put("action", "Get")
                .put("app_icon", image("icon")).put("app_cover", image("cover"))).toString());
    }

    private String image(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }

    private static void downloadCompleted() {
        DownloadProgressEvent event = new DownloadProgressEvent(null);
        event.status = -3;
        EventBus.getDefault().post(event);
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static boolean started(Class<? extends Activity> cls) {
        Intent intent;
        while ((intent = nextStarted()) != null) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aCompletedDownloadShowsTheCardAdOnceItIsCachedAndAsTheRuleAllows() {
        Robolectric.buildActivity(SettingActivity.class).setup();

        downloadCompleted();
        assertTrue(!started(FullCardAdActivity.class));
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return FullCardAdManager.getInstance().hasCachedAd();
            }
        }, 5000));

        downloadCompleted();
        assertTrue(started(FullCardAdActivity.class));

        // a second show inside the interval is refused
        downloadCompleted();
        assertTrue(!started(FullCardAdActivity.class));
    }

    @Test
    public void theFunnyScreenShowsThePromotionCardAndClosesWhenItIsUsed() {
        FunnyAdActivity activity = Robolectric.buildActivity(FunnyAdActivity.class).setup().get();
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
                return list.getAdapter().getCount() == 4;
            }
        }, 5000));
        android.view.View row = list.getAdapter().getView(2, null, list);
        android.view.ViewGroup ad = row.findViewById(R.id.native_ad_layout);
        assertEquals(android.view.View.VISIBLE, ad.getVisibility());
        assertEquals(1, ad.getChildCount());
        assertEquals(android.view.View.GONE, row.findViewById(R.id.item_layout).getVisibility());
    }

    @Test
    public void aLoadedPreviewAdAddsAPageToTheCarousel() {
        FileInfo post = new FileInfo();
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

        pager.setCurrentItem(1, true);

        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getAdapter().getCount() == 3;
            }
        }, 5000));
        assertNotEquals("2/2", ((android.widget.TextView) activity.findViewById(R.id.number)).getText().toString());
    }
}
