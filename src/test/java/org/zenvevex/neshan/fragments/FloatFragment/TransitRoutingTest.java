package org.zenvevex.neshan.fragments.FloatFragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.talsario.core.MapPos;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.AppHarness;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.PluginManagerActivity2;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.routing.instruction.CarInstruction;
import org.zenvevex.neshan.routing.instruction.TransitRouteSection;
import org.zenvevex.neshan.services.PingService;
import org.zenvevex.neshan.services.PluginDownloadService;

/**
 * By bus: with the bus plugin installed from the plugin screen, the bus tab of the routing screen routes
 * through the plugin's offline router and lists the ride with its stations and cost. By bike, taxi, bus
 * and hybrid online: each tab's route comes from the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class TransitRoutingTest {
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void busTabRoutesThroughTheInstalledBusPlugin() throws Exception {
        MainActivity2 main = app.startFromLauncher();
        main.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putString("ping_state", "online").commit();
        AppHarness.await(() -> new java.io.File(main.getCacheDir(), "plugins.json").exists(), 30);
        main.findViewById(R.id.fLeftDrawer).findViewById(R.id.tvPlugin).performClick();
        AppHarness.idle();
        PluginManagerActivity2 plugins = AppHarness.nextActivity(PluginManagerActivity2.class);
        ((ViewGroup) plugins.findViewById(R.id.llBase)).getChildAt(0).findViewById(R.id.tvAction).performClick();
        Intent download;
        do {
            download = shadowOf(plugins).getNextStartedService();
        } while (!download.getComponent().getClassName().equals(PluginDownloadService.class.getName()));
        Robolectric.buildIntentService(PluginDownloadService.class, download).create().handleIntent();
        AppHarness.idle();

        // near the seed's Gohardasht station to near Azadi Square
        main.openRouting(MapView.projection.fromWgs84(new MapPos(50.9352, 35.8475)), "A",
                MapView.projection.fromWgs84(new MapPos(50.9797, 35.8332)), "B", false, false, false);
        AppHarness.idle();
        FloatRoutingFragment routing = (FloatRoutingFragment) main.getTopFragment();
        ViewGroup types = routing.getView().findViewById(R.id.llTypes);
        for (int i = 0; i < types.getChildCount(); i++)
            if (main.getString(R.string.bus).contentEquals(((TextView) types.getChildAt(i)).getText()))
                types.getChildAt(i).performClick();
        ListView steps = routing.getView().findViewById(R.id.lvSteps);
        AppHarness.await(() -> steps.getAdapter() != null, 30);
        String ride = null;
        for (int i = 0; i < steps.getAdapter().getCount(); i++)
            if (steps.getAdapter().getItem(i) instanceof TransitRouteSection)
                ride = ((TextView) steps.getAdapter().getView(i, null, steps)).getText().toString() + "|" + ride;
        assertTrue(ride, ride.contains("گوهردشت") && ride.contains("میدان آزادی"));
    }

    /**
     * Online, the bike, taxi, bus and hybrid tabs each get their route from the replacement server between
     * two seed points (on بلوار موذن to Azimieh) and list its steps: by bike over the roads, by the seed's
     * shared taxi, by BRT 12 and bus 7, and taxi then bus 7; with the private taxi ticked, by car over the roads.
     */
    @Test
    public void eachServerRoutedTabListsItsSteps() throws Exception {
        MainActivity2 main = app.startFromLauncher();
        PingService.ping(main);
        AppHarness.await(() -> AppHelper.isPingOnline(main), 30);
        main.openRouting(new MapPos(5673397.8, 4280687.9), "A", new MapPos(5676737.4, 4280001.2), "B", false, false, false);
        AppHarness.idle();
        FloatRoutingFragment routing = (FloatRoutingFragment) main.getTopFragment();
        ListView steps = routing.getView().findViewById(R.id.lvSteps);
        int[] tabs = {R.string.bike, R.string.taxi, R.string.bus, R.string.hybrid, R.string.taxi};
        String[][] expected = {{"خیابان شهید بهشتی"}, {"تاکسی گوهردشت - میدان شهدا", "پیاده تا مقصد"},
                {"BRT خط 12", "اتوبوس خط 7", "عظیمیه"}, {"خط گوهردشت - میدان شهدا", "اتوبوس خط 7"}, {"خیابان شهید بهشتی"}};
        for (int t = 0; t < tabs.length; t++) {
            int tab = tabs[t];
            ViewGroup types = routing.getView().findViewById(R.id.llTypes);
            for (int i = 0; i < types.getChildCount(); i++)
                if (main.getString(tab).contentEquals(((TextView) types.getChildAt(i)).getText()))
                    types.getChildAt(i).performClick();
            AppHarness.await(() -> steps.getAdapter() != null, 30);
            if (t == 4) { // the private taxi ticked: the taxi tab lists a car route, door to door
                ((CheckBox) ((ViewGroup) routing.getView().findViewById(R.id.llOptions)).getChildAt(0)).setChecked(true);
                AppHarness.await(() -> steps.getAdapter() != null && steps.getAdapter().getItem(0) instanceof CarInstruction, 30);
            }
            StringBuilder listed = new StringBuilder();
            for (int i = 0; i < steps.getAdapter().getCount(); i++)
                listed.append(((TextView) steps.getAdapter().getView(i, null, steps)).getText()).append('|');
            for (String text : expected[t])
                assertTrue(listed.toString(), listed.toString().contains(text));
        }
    }
}
