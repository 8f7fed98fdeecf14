package com.dralavia.videodownloaderforinstagram;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.liulishuo.filedownloader.FileDownloadMessageStation;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Does the Android host's part under Robolectric: hands the downloader's service to the app when
 * it binds, runs the main looper while background work goes on, and opens each screen the app
 * starts.
 */
public final class AppHost {

    private static IBinder downloadBinder;

    private AppHost() {
    }

    /**
     * The device as the app expects it: mounted external storage with free space, and the
     * downloader's service.
     */
    public static void install() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 1 << 18, 1 << 18, 1 << 18);
        provideDownloadService();
    }

    /**
     * Robolectric binds no service on its own: the app's bind of the downloader service gets the
     * service's binder, built once per run.
     */
    public static void provideDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        if (downloadBinder == null) {
            Intent intent = new Intent(app, FileDownloadService.SeparateProcessService.class);
            downloadBinder = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, intent)
                    .create().get().onBind(intent);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class), downloadBinder);
    }

    /**
     * Runs the main looper, its clock moving with real time, until the condition holds; false
     * when the time ran out.
     */
    public static boolean idleUntil(Callable<Boolean> condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                if (condition.call()) {
                    return true;
                }
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the main looper for a while, its clock moving with real time.
     */
    public static void idle(long millis) {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return false;
            }
        }, millis);
    }

    /**
     * Opens the activity of the intent, then each activity the app starts, as Android would; the
     * delayed steps of a splash run on the way. Returns the screen that stays open: the last one
     * opened that did not finish itself at once.
     */
    public static Activity launch(Intent intent) throws Exception {
        Activity screen = open(intent);
        while (true) {
            final Application app = RuntimeEnvironment.getApplication();
            idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return shadowOf(app).peekNextStartedActivity() != null;
                }
            }, screen.isFinishing() ? 5000 : 1500);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                return screen;
            }
            Activity opened = open(next);
            if (!opened.isFinishing() || screen.isFinishing()) {
                screen = opened;
            }
        }
    }

    private static Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        return controller.get();
    }

    /**
     * Runs each service the app started: created, then given its start command. Returns them.
     */
    @SuppressWarnings("unchecked")
    public static List<Service> runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Service> services = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1).get());
        }
        return services;
    }

    /**
     * The view of the main screen's tab that shows the given fragment.
     */
    public static View tab(FragmentActivity activity, Class<? extends Fragment> cls) {
        return fragment(activity, cls).getView();
    }

    private static Fragment fragment(FragmentActivity activity, Class<? extends Fragment> cls) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no tab " + cls.getSimpleName());
    }

    /**
     * Takes the tab's view down and makes it again, the fragment kept, as a pager does with a tab
     * it moves away from and back to; returns the new view.
     */
    public static View remakeTab(FragmentActivity activity, Class<? extends Fragment> cls) {
        Fragment fragment = fragment(activity, cls);
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        return fragment.getView();
    }

    /**
     * The texts of the visible TextViews under a view, in layout order.
     */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Robolectric keeps static fields from one test to the next while each test gets a new
     * application: the app's process-wide singletons are dropped so each test starts as a new
     * process would.
     */
    public static void newProcess() throws Exception {
        String[][] fields = {
                {"com.dralavia.videodownloaderforinstagram.vo.User", "instance"},
                {"com.dralavia.videodownloaderforinstagram.download.UnfinishedDownloads", "instance"},
                {"com.dralavia.videodownloaderforinstagram.ads.FullCardAdManager", "instance"},
                {"com.dralavia.videodownloaderforinstagram.ads.HistoryNativeAdCache", "instance"},
                {"com.dralavia.videodownloaderforinstagram.ads.PreviewNativeAdCache", "instance"},
                {"com.dralavia.videodownloaderforinstagram.ads.HistoryAdManager", "instance"},
                {"com.dralavia.videodownloaderforinstagram.ads.NativeAdManager", "instance"},
                {"com.dralavia.videodownloaderforinstagram.MainTabActivity", "instance"},
                {"com.cc.promote.interstitial.InterstitialFrequency", "instance"},
                {"com.cc.promote.utils.AppInstallChecker", "instance"},
                // screens of earlier tests, never destroyed, stay subscribed
                {"org.greenrobot.eventbus.EventBus", "defaultInstance"},
        };
        for (String[] f : fields) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Class.forName("com.dralavia.videodownloaderforinstagram.download.UnfinishedDownloads")
                .getDeclaredMethod("getInstance").invoke(null);
        setStatic("com.dralavia.videodownloaderforinstagram.download.AdConfig", "funnyChanceCache", -1);
        setStatic("com.dralavia.videodownloaderforinstagram.download.AdConfig", "showReallyAdCache", -1);
        // Robolectric drops the main looper's messages after each test; the downloader's message
        // station would wait for a hand-over that never runs.
        Field pool = Class.forName("com.cc.promote.StoreCardManager").getDeclaredField("items");
        pool.setAccessible(true);
        ((java.util.Collection<?>) pool.get(null)).clear();
        Object station = FileDownloadMessageStation.getImpl();
        for (String name : new String[]{"waitingQueue", "disposingList"}) {
            Field field = FileDownloadMessageStation.class.getDeclaredField(name);
            field.setAccessible(true);
            ((java.util.Collection<?>) field.get(station)).clear();
        }
        setStatic("com.dralavia.videodownloaderforinstagram.MainActivity", "isAppRunning", false);
        setStatic("com.dralavia.videodownloaderforinstagram.MainActivity", "isResumed", false);
        setStatic("com.dralavia.videodownloaderforinstagram.service.FloatWindowService", "isRunning", false);
    }

    /**
     * newProcess for tests that need no reflection errors in their signature.
     */
    public static void newProcessQuietly() {
        try {
            newProcess();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void setStatic(String cls, String name, Object value) throws Exception {
        Field field = Class.forName(cls).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
