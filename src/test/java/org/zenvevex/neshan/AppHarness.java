package org.zenvevex.neshan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import com.onesignal.OneSignal;

import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.SplashScreenActivity;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.index.IndexManager;
import org.zenvevex.neshan.stub.server.ReplacementServer;
import org.zenvevex.neshan.tools.net.ApiClient;
import org.zenvevex.neshan.tools.ScreenId;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.util.FileUtils;
import org.zenvevex.neshan.util.PreferenceStore;

/**
 * Shared harness for tests of the app's jobs (a JUnit rule: {@code @Rule public AppHarness app = new AppHarness();}).
 * The application is the manifest's NeshanApplication, created by Robolectric before the rule runs. The rule
 * starts the replacement servers of stubs/ once per JVM on 127.0.0.1 and points the JVM proxy settings at them,
 * keeps uncaught exceptions away from ACRA's handler (it ends the JVM), and drops the app's singletons around
 * each test, because they hold the previous test's application, preferences and database.
 * {@link #startFromLauncher} runs the real start: SplashScreenActivity from the launcher intent, then the
 * MainActivity2 it opens.
 */
public class AppHarness extends ExternalResource {
    private static ReplacementServer server;

    /** Singletons of the app that keep a context, preferences or an open database. */
    private static final String[] SINGLETONS = {
            "util.PreferenceStore", "util.FontManager", "tools.database.NeshanDatabase", "tools.LocationTracker",
            "data.profile.UserProfile", "data.sender.JobManager", "data.request.PackManager", "layers.LayerManager",
            "odmatrix.OdMatrixPrefs", "actions.ActionFactory", "handler.WhereIsCache", "handler.SearchHistoryCache",
            "handler.RouteCache"};

    public ActivityController<SplashScreenActivity> splash;
    public ActivityController<MainActivity2> main;

    @Override
    protected void before() throws Throwable {
        server();
        dropSingletons();
        // FileProvider keeps each authority's roots, which lie in the previous test's folders
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        keepCrashesInTest();
        retrofitCallbacksOnMainLooper();
        // a device has an Android ID; the app sends it as its uuid until a login replaces it
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c01d3e4b687");
        // and no browser with custom tabs, in which the OneSignal SDK opens its page once per process: count it as
        // opened (Robolectric would connect any bound service, with no binder, also from a previous test's SDK thread)
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(OneSignal.class.getClassLoader(),
                "com.onesignal.OneSignalChromeTabAndroidFrame"), "opened", true);
        ApiClient.deviceUuid = AppHelper.getLoginToken(app());
    }

    /**
     * The test's background work (job sends, the pack sync, AsyncTasks) ends first: going on into the next test, it
     * would rebuild the singletons dropped here with this test's context. The events the test gave the shared
     * replacement server end with it, as a later test taps the map where they lie.
     */
    @Override
    protected void after() {
        try {
            // quiet twice: a queued http call passes from one OkHttp thread to the next
            for (int round = 0, quiet = 0; round < 600 && quiet < 2; round++) {
                quiet = backgroundWorkRuns() ? 0 : quiet + 1;
                Thread.sleep(50);
            }
            server.getStore().update("DELETE FROM SRV_EVENTS");
        } catch (InterruptedException | java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
        dropSingletons();
        // the OneSignal SDK keeps its start and its device id in static fields; the next test's application, a new
        // install, starts it afresh and registers its own device
        ReflectionHelpers.setStaticField(OneSignal.class, "initDone", false);
        ReflectionHelpers.setStaticField(OneSignal.class, "userId", null);
        ReflectionHelpers.setStaticField(OneSignal.class, "waitingToPostStateSync", false);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(OneSignal.class.getClassLoader(),
                "com.onesignal.OneSignalStateSynchronizer"), "userStateSynchronizers")).clear();
    }

    /** Whether another thread runs the app's code or an http call. */
    private static boolean backgroundWorkRuns() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : thread.getValue())
                if (thread.getKey() != Thread.currentThread() && (frame.getClassName().startsWith("org.zenvevex.neshan.")
                        && !frame.getClassName().startsWith("org.zenvevex.neshan.stub.") || frame.getClassName().startsWith("okhttp3.RealCall")))
                    return true;
        return false;
    }

    /** The replacement servers, started on first use; the JVM's http and https proxy settings point at them. */
    public static synchronized ReplacementServer server() throws Exception {
        if (server == null) {
            server = new ReplacementServer();
            server.start(0);
        }
        server.useAsProxy();
        return server;
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * ACRA.init (in NeshanApplication.onCreate) made its reporter the default uncaught-exception handler; it
     * shows a dialog and ends the process. Hand back the handler it replaced.
     */
    public static void keepCrashesInTest() throws Exception {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != ACRA.getErrorReporter() || current == null)
            return;
        Object executor = field(current, "reportExecutor");
        Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) field(executor, "defaultExceptionHandler"));
    }

    /** Does what the splash does on the first start: unzips the bundled database and stores its version. */
    public void installDatabase() throws Exception {
        FileUtils.unzipAsset(app(), "karaj.zip", app().getApplicationInfo().dataDir + "/databases");
        PreferenceStore.getInstance(app()).putInt(ScreenId.Database, "databaseVersion", 9);
        PreferenceStore.getInstance(app()).putBoolean(ScreenId.Splash, "firstStart", false);
    }

    public static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName("org.zenvevex.neshan.karaj", SplashScreenActivity.class.getName());
        return intent;
    }

    public MainActivity2 startFromLauncher() throws Exception {
        return start(launcherIntent());
    }

    /** Launches the splash with the intent, waits until it opens the next activity, and brings that one up. */
    public MainActivity2 start(Intent launch) throws Exception {
        launch(launch);
        return reachMain();
    }

    public SplashScreenActivity launch(Intent launch) {
        splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();
        return splash.get();
    }

    /** Waits until the splash opens the next activity (the main screen) and brings it up. */
    public MainActivity2 reachMain() throws Exception {
        Intent next = await(() -> shadowOf(app()).getNextStartedActivity(), 60);
        main = Robolectric.buildActivity(MainActivity2.class, next).setup();
        idle();
        return main.get();
    }

    /** Posts a form to the data API through the app's ApiClient and waits for its JSON reply (null on error). */
    public static JSONObject post(Map<String, String> params) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        ApiClient.getJson(params, response -> {
            reply.set(response);
            done.countDown();
        }, error -> done.countDown());
        if (!done.await(20, TimeUnit.SECONDS))
            throw new AssertionError("no reply to " + params);
        return reply.get();
    }

    /** Runs the main looper's due work. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run on by the given time, running what falls due. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Waits for work on background threads (AsyncTask, OkHttp, raw threads): idles the main looper, moving the
     * clock 100 ms a round, until the value is not null or false.
     */
    public static <T> T await(Supplier<T> value, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            T result = value.get();
            if (result != null && !Boolean.FALSE.equals(result))
                return result;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("not reached within " + seconds + " s");
            idleFor(100);
            Thread.sleep(20);
        }
    }

    public static <T extends Activity> T nextActivity(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * A device lists a started service as running; Robolectric only records the start. From now on, each fragment
     * start in the activity lists the services started so far as running (ActivityManager.getRunningServices), so
     * a screen that checks for its service on resume (the navigator) finds it.
     */
    public void listStartedServicesAsRunning(FragmentActivity activity) {
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentStarted(FragmentManager manager, Fragment fragment) {
                List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
                for (Intent started : shadowOf(app()).getAllStartedServices()) {
                    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                    info.service = started.getComponent();
                    running.add(info);
                }
                shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
            }
        }, false);
    }

    /**
     * On a phone Retrofit delivers enqueued calls' callbacks on the main looper; it picks that platform once from
     * java.vm.name ("Dalvik"), so under the JVM they would come on OkHttp's threads. Give its platform the main
     * looper's executor and drop the app's cached Retrofit clients built before.
     */
    private static void retrofitCallbacksOnMainLooper() throws Exception {
        Field executor = Class.forName("retrofit2.Platform").getDeclaredField("callbackExecutor");
        Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        Executor onMain = command -> new Handler(Looper.getMainLooper()).post(command);
        unsafe.putObject(unsafe.staticFieldBase(executor), unsafe.staticFieldOffset(executor), onMain);
        for (String name : new String[]{"neshanRetrofit", "cachedRetrofit", "whereisRetrofit"}) {
            Field client = ServiceFactory.class.getDeclaredField(name);
            client.setAccessible(true);
            client.set(null, null);
        }
    }

    private static void dropSingletons() {
        for (String name : SINGLETONS) {
            try {
                Field field = Class.forName("org.zenvevex.neshan." + name).getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e);
            }
        }
        // IndexManager's one writer for the process stays open on the previous test's folder
        ReflectionHelpers.setField(IndexManager.instance, "writer", null);
        ((AtomicInteger) ReflectionHelpers.getField(IndexManager.instance, "openCount")).set(0);
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
