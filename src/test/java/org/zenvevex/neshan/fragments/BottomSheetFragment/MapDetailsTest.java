package org.zenvevex.neshan.fragments.BottomSheetFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.talsario.core.MapPos;
import org.talsario.core.ScreenPos;
import org.talsario.layers.Layer;
import org.talsario.layers.VectorLayer;
import org.talsario.wrappedcommons.VectorElementVector;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.AppHarness;
import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.activities.ErrorRoadReportActivity;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.PanoramaActivity;
import org.zenvevex.neshan.activities.bottomSheet.MetroStationPriceActivity;
import org.zenvevex.neshan.activities.bottomSheet.MetroStationTimingActivity;
import org.zenvevex.neshan.fragments.FloatFragment.FloatBottomSheetFragment;
import org.zenvevex.neshan.fragments.FloatFragment.FloatRoutingFragment;
import org.zenvevex.neshan.handler.FavoriteHelper;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.util.StringUtils;

/**
 * Details on the map: the sheets a press or tap on the map opens, filled from the bundled database and
 * the replacement servers, and what their actions start.
 */
@RunWith(RobolectricTestRunner.class)
public class MapDetailsTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** A spot far from roads offers no road; the pressed spot's actions add a place there, report its road, share it and route to it. */
    @Test
    public void spotActionsStartTheirScreens() throws Exception {
        MainActivity2 main = app.startFromLauncher();
        main.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putString("ping_state", "online").commit();
        MapView map = main.getMapView();
        MapPos centre = map.getFocusPos();
        map.setFocusPos(new MapPos(5668450, 4281950), 0);   // 2.3 km from any road, in the Gohardasht area
        longPress(map, map.getWidth() / 2f, map.getHeight() / 2f);
        View far = sheet(main);
        AppHarness.await(() -> "گوهردشت".contentEquals(((TextView) far.findViewById(R.id.tvH1)).getText()), 10);
        Thread.sleep(1000);   // the server's answer for the spot is in
        AppHarness.idle();
        assertEquals("گوهردشت", ((TextView) far.findViewById(R.id.tvH1)).getText().toString());
        assertNull(find(far, "گزارش اشکال برای این معبر"));
        map.setFocusPos(centre, 0);
        longPress(map, map.getWidth() / 2f, map.getHeight() / 2f);
        FloatBottomSheetFragment host = (FloatBottomSheetFragment) main.getTopFragment();
        View sheet = host.getBottomSheet().getInnerFragment().getView();
        TextView title = sheet.findViewById(R.id.tvH1);
        AppHarness.await(() -> "کوچه بهار".equals(title.getText().toString()), 10);

        click(sheet, "اضافه کردن مکان جدید");
        ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AddPointActivity.class.getName(), add.intent.getComponent().getClassName());
        assertEquals(1, add.intent.getIntExtra("type", 0));
        assertEquals(map.getFocusPos().getX(), add.intent.getDoubleExtra("x", 0), 1);

        click(sheet, "گزارش اشکال برای این معبر");
        Intent report = shadowOf(main).getNextStartedActivity();
        assertEquals(ErrorRoadReportActivity.class.getName(), report.getComponent().getClassName());

        click(sheet, "اشتراک‌گذاری");
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("کوچه بهار\nhttps://"));

        click(host.getView(), "مسیریابی");
        FloatRoutingFragment routing = (FloatRoutingFragment) main.getTopFragment();
        assertEquals("کوچه بهار", routing.getArguments().getString("TO"));
    }

    /** A tapped place shows its details from the database; its actions keep it as a favourite and dial it. */
    @Test
    public void tappedPlaceShowsItsDetails() throws Exception {
        MainActivity2 main = app.startFromLauncher();
        // the nearby cafés put their markers on the map
        main.findViewById(R.id.vNearby).performClick();
        AppHarness.idle();
        ViewPager pager = main.getSupportFragmentManager().findFragmentByTag("nearBy").getView().findViewById(R.id.vpMain);
        ListView categories = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(2).getView().findViewById(R.id.lvMain);
        AppHarness.await(() -> categories.getAdapter() != null, 30);
        categories.getAdapter().getView(1, null, categories).findViewById(R.id.tvShow).performClick();
        AppHarness.idle();

        tap(main.getMapView(), new MapPos(5673954.4, 4279726.5));
        View sheet = sheet(main);
        TextView title = sheet.findViewById(R.id.tvH1);
        AppHarness.await(() -> "کافه گلستان".contentEquals(title.getText()), 30);
        // point 7: its layer, phone, address, description and creator
        for (String shown : new String[]{"کافه", "026-32001122", "بلوار جمهوری", "توضیحات: کیک خانگی و قهوه", "مهدی رضایی"})
            assertNotNull(shown, find(sheet, shown));
        assertNotNull(((ImageView) sheet.findViewById(R.id.ivIcon)).getDrawable());

        click(sheet, "مورد علاقه");
        assertTrue(FavoriteHelper.isFavorite(main, 7));
        click(sheet, "تماس");
        assertEquals("tel:026-32001122", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** A bus line of the public transport list shows its stations; a tapped station shows its lines. */
    @Test
    public void busLineAndStationSheets() throws Exception {
        MainActivity2 main = app.startFromLauncher();
        main.findViewById(R.id.vPublicTransport).performClick();
        AppHarness.idle();
        ViewPager pager = main.getSupportFragmentManager().findFragmentByTag("nearBy").getView().findViewById(R.id.vpMain);
        ListView transport = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(0).getView().findViewById(R.id.lvMain);
        AppHarness.await(() -> transport.getAdapter() != null, 30);
        View buses = transport.getAdapter().getView(0, null, transport);
        buses.findViewById(R.id.vHeader).performClick();
        ((ViewGroup) buses.findViewById(R.id.llChild)).getChildAt(0).performClick();
        AppHarness.idle();
        View line = sheet(main);
        AppHarness.await(() -> "خط 12".contentEquals(((TextView) line.findViewById(R.id.tvH1)).getText()), 30);
        // line 12 towards Gohardasht, its stations in order
        assertEquals(Arrays.asList("میدان آزادی", "بلوار جمهوری", "چهارراه طالقانی", "گوهردشت"), texts(line, R.id.tvTitle));

        // the stations are on the map; a tap on one opens its sheet with the lines through it
        tap(main.getMapView(), new MapPos(5673620.5, 4279451.8));
        View station = sheet(main);
        AppHarness.await(() -> "ایستگاه بلوار جمهوری".contentEquals(((TextView) station.findViewById(R.id.tvH1)).getText()), 30);
        assertEquals(Arrays.asList("میدان آزادی - گوهردشت", "گوهردشت - میدان آزادی"), texts(station, R.id.tvDetail));
        assertEquals(Arrays.asList("بی‌آر‌تی", "بی‌آر‌تی"), texts(station, R.id.tvTag1));
        assertTrue(texts(station, R.id.tvTag2).isEmpty());
    }

    /** A station of the metro layer shows its sheet; its actions open the station's timetable and fares. */
    @Test
    public void metroStationSheetOpensTimetableAndFares() throws Exception {
        MainActivity2 main = app.startFromLauncher();
        main.findViewById(R.id.vRightMenu).performClick();
        View menu = main.findViewById(R.id.llMenu);
        ((View) AppHarness.await(() -> find(menu, "مترو"), 30).getParent()).performClick();
        // the stations come on the map once read from the database
        MapPos jomhouri = new MapPos(5673620.5, 4279039.9);
        AppHarness.await(() -> shown(main.getMapView(), jomhouri), 30);
        tap(main.getMapView(), jomhouri);
        View sheet = sheet(main);
        assertEquals("بلوار جمهوری", ((TextView) sheet.findViewById(R.id.tvH1)).getText().toString());
        assertNotNull(find(sheet, "Jomhouri Boulevard"));
        assertNotNull(find(sheet, "خط: 1"));

        click(sheet, "جدول زمان‌بندی");
        MetroStationTimingActivity timing = AppHarness.nextActivity(MetroStationTimingActivity.class);
        PagerAdapter destinations = ((ViewPager) timing.findViewById(R.id.vpMain)).getAdapter();
        assertEquals(2, destinations.getCount());
        assertEquals("به\u200cطرف گوهردشت", destinations.getPageTitle(0).toString());
        assertEquals("به\u200cطرف میدان شهدا", destinations.getPageTitle(1).toString());

        click(sheet, "جدول هزینه سفر");
        MetroStationPriceActivity fares = AppHarness.nextActivity(MetroStationPriceActivity.class);
        ListView stops = fares.findViewById(R.id.lvMain);
        View first = stops.getAdapter().getView(0, null, stops);
        assertEquals(4, stops.getAdapter().getCount());
        assertEquals("میدان شهدا", ((TextView) first.findViewById(R.id.tvDestination)).getText().toString());
        assertEquals("7000", ((TextView) first.findViewById(R.id.tvPrice1)).getText().toString());
        assertEquals("6000", ((TextView) first.findViewById(R.id.tvPrice2)).getText().toString());
    }

    /** A reported event, a traffic camera and a culture event from the servers, each tapped on the map, show their sheets. */
    @Test
    public void liveEventSheets() throws Exception {
        AppHarness.server().getStore().insert("INSERT INTO SRV_EVENTS(PLAYER_ID, TYPE, DESCRIPTION, X, Y, END_TIME)"
                + " VALUES(1, 'Accident', 'تصادف دو خودرو', 5673954.4, 4279932.5, ?)", System.currentTimeMillis() + 3600_000L);
        MainActivity2 main = app.startFromLauncher();
        main.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putString("ping_state", "online").commit();
        main.findViewById(R.id.vRightMenu).performClick();
        View menu = main.findViewById(R.id.llMenu);
        for (String row : new String[]{"رویدادها", "دوربین‌ها", "رویدادهای فرهنگی"})
            ((View) AppHarness.await(() -> find(menu, row), 30).getParent()).performClick();
        MapView map = main.getMapView();

        MapPos accident = new MapPos(5673954.4, 4279932.5);
        AppHarness.await(() -> shown(map, accident), 30);
        tap(map, accident);
        View event = sheet(main);
        // an accident has the alert icon
        assertEquals(R.drawable.event_alert, shadowOf(((ImageView) event.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId());
        assertEquals("تصادف دو خودرو", ((TextView) event.findViewById(R.id.tvDescription)).getText().toString());

        MapPos azadi = new MapPos(5675067.6, 4277666.7);
        AppHarness.await(() -> shown(map, azadi), 30);
        tap(map, azadi);
        View camera = nextSheet(main, event);
        assertEquals("میدان آزادی", ((TextView) camera.findViewById(R.id.tvTitle)).getText().toString());
        ImageView frame = camera.findViewById(R.id.ivImage);
        AppHarness.await(() -> frame.getDrawable() != null, 30);

        MapPos exhibition = new MapPos(5674288.4, 4279314.5);
        AppHarness.await(() -> shown(map, exhibition), 30);
        tap(map, exhibition);
        View culture = nextSheet(main, camera);
        assertEquals("نمایشگاه خوشنویسی", ((TextView) culture.findViewById(R.id.tvH1)).getText().toString());
        assertEquals("توضیحات: آثار خوشنویسان البرز", ((TextView) culture.findViewById(R.id.tvDec)).getText().toString());
        culture.findViewById(R.id.tvLink).performClick();
        assertEquals("http://culture.example/events/1", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** From the pressed spot, points taken at the map centre give the line's length, then the area. */
    @Test
    public void measuresLengthAndArea() throws Exception {
        MainActivity2 main = app.startFromLauncher();
        MapView map = main.getMapView();
        MapPos first = map.screenToMap(new ScreenPos(map.getWidth() / 2f, map.getHeight() / 2f));
        longPress(map, map.getWidth() / 2f, map.getHeight() / 2f);
        click(sheet(main), "اندازه\u200cگیری");
        View measure = sheet(main);
        TextView text = measure.findViewById(R.id.tvTitle);
        assertEquals("لطفا یک نقطه دیگر انتخاب کنید.", text.getText().toString());
        assertEquals(View.GONE, measure.findViewById(R.id.ibUndo).getVisibility());   // undo from the second point on
        assertEquals(View.GONE, measure.findViewById(R.id.ibMode).getVisibility());   // the area toggle from the third

        MapPos second = map.getFocusPos();
        measure.findViewById(R.id.ibAdd).performClick();
        assertEquals("طول خط: " + StringUtils.formatLength(first.distanceFromPoint(second)), text.getText().toString());

        // the map dragged away, a third point, and the area of the three
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 160, 260, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 220, 320, 0));
        MapPos third = map.getFocusPos();
        measure.findViewById(R.id.ibAdd).performClick();
        measure.findViewById(R.id.ibMode).performClick();
        double area = Math.abs((second.getX() - first.getX()) * (third.getY() - first.getY())
                - (third.getX() - first.getX()) * (second.getY() - first.getY())) / 2;
        assertEquals("مساحت: " + StringUtils.toPersianDigits(String.format(Locale.US, "%.0f متر مربع", area)), text.getText().toString());
    }

    /** The street view, opened for a spot as the sheet opens it, finds no panorama in this city: it says so and closes. */
    @Test
    public void streetViewWithoutPanoramaSaysSoAndCloses() throws Exception {
        Intent open = new Intent(app.app(), PanoramaActivity.class).putExtra("lng", 50.9921).putExtra("lat", 35.8327);
        PanoramaActivity panorama = Robolectric.buildActivity(PanoramaActivity.class, open).setup().get();
        AppHarness.await(panorama::isFinishing, 30);
        assertEquals("خطا در دریافت تصاویر", ShadowToast.getTextOfLatestToast());
    }

    /** The view of the sheet on top of the main screen. */
    static View sheet(MainActivity2 main) {
        AppHarness.idle();
        return ((FloatBottomSheetFragment) main.getTopFragment()).getBottomSheet().getInnerFragment().getView();
    }

    /** The sheet that replaces the shown one; some sheets load their content before they open. */
    static View nextSheet(MainActivity2 main, View shown) throws InterruptedException {
        return AppHarness.await(() -> sheet(main) != shown ? sheet(main) : null, 30);
    }

    /** Whether an element at the position is on the map. */
    static boolean shown(MapView map, MapPos pos) {
        for (Layer layer : map.getLayers().getAll()) {
            if (!(layer instanceof VectorLayer) || !layer.isVisible())
                continue;
            VectorElementVector all = ((VectorLayer) layer).getDataSource().getAll();
            for (int i = 0; i < all.size(); i++)
                if (all.get(i).getGeometry().getCenterPos().distanceFromPoint(pos) < 1)
                    return true;
        }
        return false;
    }

    /** A short tap on the map at the position. */
    static void tap(MapView map, MapPos pos) {
        ScreenPos p = map.mapToScreen(pos);
        float x = p.getX(), y = p.getY() - 3;
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.idle();
    }

    /** The texts of the shown views with this id under the view, in order. */
    static List<String> texts(View view, int id) {
        List<String> list = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return list;
        if (view.getId() == id && view instanceof TextView)
            list.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                list.addAll(texts(((ViewGroup) view).getChildAt(i), id));
        return list;
    }

    static void longPress(View map, float x, float y) {
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        AppHarness.idleFor(1000);
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.idleFor(1000);
    }

    /** Clicks the shown view with this text under the group and runs what the click posts. */
    static void click(View group, String text) {
        View view = find(group, text);
        if (view == null)
            throw new AssertionError("no \"" + text + "\" shown");
        view.performClick();
        AppHarness.idle();
    }

    /** The shown TextView with this text under the group, or null. */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
