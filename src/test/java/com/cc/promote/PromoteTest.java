/*
 * Runs the promotion code under Robolectric against a local HTTP server and stored preferences.
 * One test checks that a fetch stores the promoted apps with their icon and cover saved as local
 * files. It also checks that a second start before the stored next time starts no service. The
 * other two drive the card in FunnyAdActivity: it must show the one promoted app that is neither
 * installed nor marked, and an empty list must leave the container empty and report a failure to
 * the listener.
 */
package com.cc.promote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cc.promote.prefs.AdChannelUtils;
import com.dralavia.videodownloaderforinstagram.AppHost;
import com.dralavia.videodownloaderforinstagram.LocalServer;
import com.dralavia.videodownloaderforinstagram.R;
import com.dralavia.videodownloaderforinstagram.ads.FunnyAdManager;
import com.dralavia.videodownloaderforinstagram.activity.FunnyAdActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PromoteTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // Each test begins with AppHost.newProcess before it takes the application context.
        AppHost.newProcess();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * A real 20 by 10 PNG, so code that decodes the served or stored image gets a valid bitmap.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static JSONObject app(String pkg, String name, String icon, String cover) throws Exception {
        return new JSONObject().put("package", pkg).put("market_url", "market://details?id=" + pkg)
                .put("app_name", name).put("app_des", "About " + name).put("app_icon", icon)
                .put("action", "Get").put("app_cover", cover);
    }

    @Test
    public void promotionDataIsFetchedOnceUntilItsNextTime() throws Exception {
        LocalServer server = new LocalServer();
        server.put("/promote", new JSONObject().put("funny_chance", 30).put("show_really_ad", 1)
                .put("promote", new JSONArray().put(app("com.example.a", "App A", server.url("/a.png"), server.url("/a-cover.png"))))
                .toString());
        server.put("/a.png", png());
        server.put("/a-cover.png", png());

        // startPromote is followed by runStartedServices, so any service it started runs. The test
        // then waits, with a limit of 10000, until the next fetch time lies in the future.
        PromoteStarter.startPromote(context, server.url("/promote"), "com.example.me");
        AppHost.runStartedServices();
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AdChannelUtils.getNextTime(context) > System.currentTimeMillis();
            }
        }, 10000));

        JSONObject item = new JSONArray(AdChannelUtils.getPromoteList(context)).getJSONObject(0);
        assertEquals("App A", item.getString("app_name"));
        // The icon and cover links have been replaced by paths of files that now exist.
        assertTrue(new File(item.getString("app_icon")).exists());
        assertTrue(new File(item.getString("app_cover")).exists());
        assertEquals(30, new JSONObject(AdChannelUtils.getServerConfig(context)).getInt("funny_chance"));
        assertEquals(1, server.hits("/promote"));

        // Called again before the stored next time, startPromote must start no service at all.
        PromoteStarter.startPromote(context, server.url("/promote"), "com.example.me");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        server.stop();
    }

    /**
     * Writes a PNG into the files folder and returns its absolute path, so list entries can point
     * at local images as a fetch leaves them.
     */
    private String localImage(String name) throws Exception {
        File file = new File(context.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(png());
        out.close();
        return file.getAbsolutePath();
    }

    @Test
    public void cardFallsThroughTheNetworksToAPromotedAppNotInstalledOrClicked() throws Exception {
        AdChannelUtils.saveServerConfig(context, "{\"ad_order\":[\"a-a-h\",\"f-h\",\"s\"]}");
        AdChannelUtils.savePromoteList(context, new JSONArray()
                .put(app("com.example.installed", "Installed", localImage("i1"), localImage("c1")))
                .put(app("com.example.clicked", "Clicked", localImage("i2"), localImage("c2")))
                .put(app("com.example.fresh", "Fresh", localImage("i3"), localImage("c3"))).toString());
        // Of the three apps, the first is installed in the shadow package manager and the second
        // is marked with 1, so only "Fresh" may fill the card.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(context.getPackageManager()).installPackage(installed);
        AdChannelUtils.markPackage(context, "com.example.clicked", 1);

        FunnyAdActivity activity = Robolectric.buildActivity(FunnyAdActivity.class).setup().get();
        final FrameLayout container = activity.findViewById(R.id.ly_funny_ad);
        // Waits, with a limit of 5000, until the cover view exists and has a drawable, which means
        // the card has been filled.
        assertTrue(AppHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ImageView cover = container.findViewById(R.id.cover_image);
                return cover != null && cover.getDrawable() != null;
            }
        }, 5000));

        assertEquals("Fresh", ((TextView) container.findViewById(R.id.title)).getText().toString());
        assertEquals("About Fresh", ((TextView) container.findViewById(R.id.body)).getText().toString());
        assertNotNull(((ImageView) container.findViewById(R.id.icon_image)).getDrawable());
        assertEquals(android.view.View.VISIBLE, container.getChildAt(0).getVisibility());

        // a click on a device with no store app opens nothing, and the app is not offered again
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        container.getChildAt(0).performClick();
        assertTrue(AdChannelUtils.isPackageMarked(context, "com.example.fresh", 1));
    }

    @Test
    public void anEmptyPromotionListLeavesTheCardEmptyAndReportsIt() {
        AdChannelUtils.saveServerConfig(context, "{\"ad_order\":[\"a-a-h\",\"s\"]}");
        AdChannelUtils.savePromoteList(context, "[]");
        final boolean[] failed = {false};
        // The manager is built on an activity that is created but not resumed, and the listener
        // records whether onAdFailed ran.
        FunnyAdManager manager = new FunnyAdManager(Robolectric.buildActivity(FunnyAdActivity.class).create().get());
        manager.adLoader.setAdStateListener(new PromoteAdManager.AdStateListener() {
            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdShown() {
            }

            @Override
            public void onAdFailed() {
                failed[0] = true;
            }
        });
        FrameLayout container = new FrameLayout(context);

        manager.showIn(container);
        // Runs every main-looper task due within the next 61 seconds, so delayed steps of the load
        // get their turn before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        assertEquals(0, container.getChildCount());
        assertTrue(failed[0]);
    }
}
