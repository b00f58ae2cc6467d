package org.zenvevex.neshan.fragments.FloatFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.FragmentLifecycleCallbacks;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.talsario.core.MapPos;
import org.zenvevex.neshan.AppHarness;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.SavedRouteActivity;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.handler.NavigatorServiceResolver;
import org.zenvevex.neshan.handler.RouteCache;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.layers.LayerRegistry;
import org.zenvevex.neshan.services.PingService;
import org.zenvevex.neshan.tools.net.ApiClient;

/**
 * Routing opened from the main screen between two points gets a car route from the replacement
 * server, draws it in the routing layer and lists its steps; the saved route is picked again in the
 * saved-routes list (opened from the search of an end) and routed again; start navigation starts the
 * navigator service and shows the navigator. An end picked through the search leaves the routing screen on top.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void routeIsDrawnListedSavedReopenedAndNavigated() throws Exception {
        // NeshanApplication.onCreate takes it from the login token (Robolectric has no ANDROID_ID)
        AppHelper.saveLoginToken(app.app(), "token-1");
        ApiClient.deviceUuid = AppHelper.getLoginToken(app.app());
        MainActivity2 activity = app.startFromLauncher();
        // what the ping service that the main screen started does
        PingService.ping(activity);
        AppHarness.await(() -> AppHelper.isPingOnline(activity), 30);

        // two points on connected roads of the replacement server's seed (src/main/data/seed.sql)
        MapPos from = new MapPos(5673397.8, 4280687.9);
        MapPos to = new MapPos(5676737.4, 4280001.2);
        activity.openRouting(from, "A", to, "B", false, false, false);
        AppHarness.idle();
        FloatRoutingFragment routing = (FloatRoutingFragment) activity.getTopFragment();
        ListView steps = routing.getView().findViewById(R.id.lvSteps);
        AppHarness.await(() -> steps.getAdapter() != null, 30);
        assertTrue(steps.getAdapter().getCount() > 0);
        assertTrue(activity.getMapFragment().getLayerManager().hasLayer(LayerRegistry.ROUTING_PREFIX + "Route"));

        routing.getView().findViewById(R.id.btnSave).performClick();
        List<org.zenvevex.neshan.routing.cache.RouteCache> saved = RouteCache.getInstance(activity).getRoutes();
        assertEquals(1, saved.size());
        assertEquals("A", saved.get(0).fromName);

        // the destination picked through the search: the routing screen is back on top and routes to it
        routing.getView().findViewById(R.id.tvTo).performClick();
        AppHarness.idle();
        View search = activity.getTopFragment().getView();
        ((EditText) search.findViewById(R.id.etSearchWord)).setText("رجایی");
        LinearLayout results = search.findViewById(R.id.llSearch);
        AppHarness.await(() -> results.getChildCount() > 0, 30);
        results.getChildAt(0).performClick();
        AppHarness.idle();
        assertTrue(activity.getTopFragment() == routing && routing.isVisible());
        assertEquals("بیمارستان شهید رجایی", ((TextView) routing.getView().findViewById(R.id.tvTo)).getText().toString());
        AppHarness.await(() -> steps.getAdapter() != null, 30);

        // the origin opens the search, its saved-routes button the list (the main screen pauses); the row
        // picked comes back as the result, then the main screen resumes
        routing.getView().findViewById(R.id.tvFrom).performClick();
        AppHarness.idle();
        activity.getTopFragment().getView().findViewById(R.id.btnLoadStoreRouting).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        app.main.pause();
        SavedRouteActivity list = Robolectric.buildActivity(SavedRouteActivity.class, request.intent).setup().get();
        ListView rows = list.findViewById(R.id.lvMain);
        rows.getAdapter().getView(0, null, rows).performClick();
        shadowOf(activity).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        app.main.resume();
        AppHarness.idle();
        FloatRoutingFragment reopened = (FloatRoutingFragment) activity.getTopFragment();
        ListView reopenedSteps = reopened.getView().findViewById(R.id.lvSteps);
        AppHarness.await(() -> reopenedSteps.getAdapter() != null, 30);
        assertTrue(reopenedSteps.getAdapter().getCount() > 0);
        assertEquals("A", ((TextView) reopened.getView().findViewById(R.id.tvFrom)).getText().toString());
        assertTrue(activity.getMapFragment().getLayerManager().isRoutingVisible());

        // A device lists a service as running from its start on; Robolectric only records the start. The
        // navigator screen starts its service when its view is made and closes on resume unless the service
        // is listed, so the started services are listed once a screen has started.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentStarted(FragmentManager manager, Fragment fragment) {
                List<RunningServiceInfo> running = new ArrayList<>();
                for (Intent started : shadowOf(app.app()).getAllStartedServices()) {
                    RunningServiceInfo info = new RunningServiceInfo();
                    info.service = started.getComponent();
                    running.add(info);
                }
                shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
            }
        }, false);
        reopened.getView().findViewById(R.id.btnNavigate).performClick();
        AppHarness.idle();
        assertTrue(activity.getTopFragment() instanceof FloatNavigatorFragment);
        assertTrue(activity.getTopFragment().isResumed());
        assertTrue(NavigatorServiceResolver.isNavigatorRunning(activity));
    }
}
