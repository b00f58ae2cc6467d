package org.zenvevex.neshan.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.talsario.graphics.Color;
import org.talsario.layers.Layer;
import org.talsario.layers.VectorLayer;
import org.talsario.vectorelements.Line;
import org.talsario.vectorelements.Marker;
import org.talsario.vectorelements.Polygon;
import org.talsario.vectorelements.VectorElement;
import org.talsario.wrappedcommons.VectorElementVector;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.AppHarness;
import org.zenvevex.neshan.activities.LayersActivity;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.services.PingService;

/**
 * Map content: a right-drawer row, a layer of the layer list and the live layers put their
 * elements on the map, take them off on the second toggle, and the choice outlives a restart of the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MapContentTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** The traffic-zone row draws the zone polygon of the seed, is restored after a restart, and turns off. */
    @Test
    public void drawerRowTogglesItsLayerAndIsRemembered() throws Exception {
        MainActivity2 main = app.startFromLauncher();
        main.findViewById(R.id.vRightMenu).performClick();
        clickRow(main, "طرح ترافیک");
        AppHarness.await(() -> count(main, e -> e instanceof Polygon) == 1, 30);

        MainActivity2 again = restart();
        AppHarness.await(() -> count(again, e -> e instanceof Polygon) == 1, 30);
        clickRow(again, "طرح ترافیک");
        AppHarness.await(() -> count(again, e -> e instanceof Polygon) == 0, 30);
    }

    /**
     * The parking layer of the database's list is shown on the main map with its
     * colours from the server, and its switch stays on when the list is opened again.
     */
    @Test
    public void layerListTogglesDatabaseLayer() throws Exception {
        MainActivity2 main = app.startFromLauncher();
        main.findViewById(R.id.vRightMenu).performClick();
        main.findViewById(R.id.vOtherLayer).performClick();
        Intent open = AppHarness.await(() -> startedActivity(LayersActivity.class), 10);
        ActivityController<LayersActivity> list = Robolectric.buildActivity(LayersActivity.class, open).setup();
        SwitchCompat parking = layerSwitch(list.get(), "حمل و نقل", "پارکینگ");
        assertFalse(parking.isChecked());
        ((View) parking.getParent()).performClick();
        AppHarness.await(() -> count(main, e -> "LAYER_parking".equals(e.getMetaDataElement("__class_name"))) == 2, 30);
        AppHarness.await(() -> main.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).contains("online_layer_8"), 30);

        list.pause().stop().destroy();
        list = Robolectric.buildActivity(LayersActivity.class, open).setup();
        parking = layerSwitch(list.get(), "حمل و نقل", "پارکینگ");
        assertTrue(parking.isChecked());
        ((View) parking.getParent()).performClick();
        AppHarness.await(() -> count(main, e -> "LAYER_parking".equals(e.getMetaDataElement("__class_name"))) == 0, 30);
    }

    /** The drawer's clear button takes off the rows' layers and the layers switched on in the list. */
    @Test
    public void clearMapTurnsOffRowsAndListLayers() throws Exception {
        MainActivity2 main = app.startFromLauncher();
        main.findViewById(R.id.vRightMenu).performClick();
        clickRow(main, "طرح ترافیک");
        main.findViewById(R.id.vOtherLayer).performClick();
        Intent open = AppHarness.await(() -> startedActivity(LayersActivity.class), 10);
        LayersActivity list = Robolectric.buildActivity(LayersActivity.class, open).setup().get();
        ((View) layerSwitch(list, "خدمات شهری", "پارک").getParent()).performClick();
        AppHarness.await(() -> count(main, e -> e instanceof Polygon) + count(main, MapContentTest::isPark) == 2, 30);

        main.findViewById(R.id.ibClearMap).performClick();
        AppHarness.await(() -> count(main, e -> e instanceof Polygon) + count(main, MapContentTest::isPark) == 0, 30);
        assertFalse(LayerManager.getInstance(null).getLayerRegistry().isLayerEnabled("park"));
    }

    /**
     * Events and cameras (http) and traffic colours (https, see ServerTrustPlugin) from the replacement
     * servers come and go with their rows.
     */
    @Test
    public void liveLayersComeFromTheServers() throws Exception {
        MainActivity2 main = openMenuWithAnEventEndingInAnHour();
        clickRow(main, "رویدادها");
        clickRow(main, "دوربین‌ها");
        clickRow(main, "ترافیک");
        AppHarness.await(() -> live(main).equals("1 events, 2 cameras, 13 traffic lines"), 30);
        // a segment without recent speed reports is drawn in the free-flow colour, none black
        assertEquals(0, count(main, e -> e instanceof Line && ((Line) e).getStyle().getColor().equals(new Color(0xFF000000))));

        MainActivity2 again = restart();
        AppHarness.await(() -> live(again).equals("1 events, 2 cameras, 13 traffic lines"), 30);
        clickRow(again, "رویدادها");
        clickRow(again, "دوربین‌ها");
        clickRow(again, "ترافیک");
        AppHarness.await(() -> live(again).equals("0 events, 0 cameras, 0 traffic lines"), 30);
    }

    /** An event that ends within the hour is shown on a phone set to Iran's time. */
    @Test
    public void eventEndingSoonIsShownInIranTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"));
        try {
            MainActivity2 main = openMenuWithAnEventEndingInAnHour();
            clickRow(main, "رویدادها");
            AppHarness.await(() -> live(main).startsWith("1 events"), 30);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The server holds one event ending in an hour; the app is started and its layer menu opened. */
    private MainActivity2 openMenuWithAnEventEndingInAnHour() throws Exception {
        AppHarness.server().getStore().insert("INSERT INTO SRV_EVENTS(PLAYER_ID, TYPE, DESCRIPTION, X, Y, END_TIME)"
                + " VALUES(1, 'Warning', 'تصادف', 5675067.6, 4277666.7, ?)", System.currentTimeMillis() + 3600_000L);
        MainActivity2 main = app.startFromLauncher();
        ping(main);
        main.findViewById(R.id.vRightMenu).performClick();
        return main;
    }

    private static String live(MainActivity2 main) {
        return count(main, e -> "EventLayer".equals(e.getMetaDataElement("__class_name"))) + " events, "
                + count(main, e -> "CAMERA_LAYER".equals(e.getMetaDataElement("__class_name"))) + " cameras, "
                + count(main, e -> e instanceof Line) + " traffic lines";
    }

    private static boolean isPark(VectorElement element) {
        // the seed's one park, point 15
        return element instanceof Marker && element.getGeometry().getCenterPos().getX() == 5675067.6
                && element.getGeometry().getCenterPos().getY() == 4275881.8;
    }

    /** Ends the main screen and opens it again with its intent. */
    private MainActivity2 restart() throws Exception {
        Intent intent = app.main.get().getIntent();
        app.main.pause().stop().destroy();
        app.main = Robolectric.buildActivity(MainActivity2.class, intent).setup();
        AppHarness.idle();
        return app.main.get();
    }

    /** Runs the ping the main screen asked for, so that online rows may be switched on. */
    private void ping(MainActivity2 main) throws Exception {
        Intent service = AppHarness.await(() -> {
            Intent next;
            while ((next = shadowOf(app.app()).getNextStartedService()) != null)
                if (PingService.class.getName().equals(next.getComponent().getClassName()))
                    return next;
            return null;
        }, 10);
        Robolectric.buildIntentService(PingService.class, service).create().handleIntent();
        AppHarness.await(() -> main.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getString("ping_state", "").equals("online"), 30);
    }

    private Intent startedActivity(Class<?> type) {
        Intent next;
        while ((next = shadowOf(app.app()).getNextStartedActivity()) != null)
            if (type.getName().equals(next.getComponent().getClassName()))
                return next;
        return null;
    }

    /** Taps the right drawer's row with this title once the drawer has built it. */
    private static void clickRow(MainActivity2 main, String title) throws Exception {
        ViewGroup menu = main.findViewById(R.id.llMenu);
        ((View) AppHarness.await(() -> find(menu, title), 30).getParent()).performClick();
        AppHarness.idle();
    }

    /** Opens the category of the layer list and gives the switch of the layer's row. */
    private static SwitchCompat layerSwitch(LayersActivity list, String category, String layer) throws Exception {
        ViewGroup categories = list.findViewById(R.id.llCategory);
        AppHarness.await(() -> find(categories, category), 30).performClick();
        View row = AppHarness.await(() -> find(categories, layer), 10);
        return ((View) row.getParent()).findViewById(R.id.swcStatus);
    }

    /** The TextView with this text under the group, or null; its parent is the row. */
    private static View find(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText()))
                return child;
            View found = child instanceof ViewGroup ? find((ViewGroup) child, text) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /** Elements on the map's visible vector layers that match. */
    private static int count(MainActivity2 main, Predicate<VectorElement> match) {
        MapView map = main.getMapView();
        List<VectorElement> found = new ArrayList<>();
        for (Layer layer : map.getLayers().getAll()) {
            if (!(layer instanceof VectorLayer) || !layer.isVisible())
                continue;
            VectorElementVector all = ((VectorLayer) layer).getDataSource().getAll();
            for (int i = 0; i < all.size(); i++)
                if (match.test(all.get(i)))
                    found.add(all.get(i));
        }
        return found.size();
    }
}
