/*
 * Robolectric tests that drive the main screen through the AppHarness rule: each test clicks a
 * view, lets posted work run with AppHarness.idle, then polls with AppHarness.await until
 * background search or database loads have filled the views. The search tests type words, or hand
 * back a spoken result, to the fragment tagged "search" and read the rows it adds to llSearch. The
 * nearby and transport tests open the fragment tagged "nearBy" and build list rows straight from
 * its page's adapter. Each test launches its own main screen, and the helpers at the end read
 * titles and rows by position.
 */
package org.zenvevex.neshan.fragments.FloatFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.talsario.core.MapPos;
import org.talsario.layers.VectorLayer;
import org.talsario.wrappedcommons.VectorElementVector;
import org.zenvevex.neshan.AppHarness;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.handler.SearchHistoryCache;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.layers.LayerManager;
import org.zenvevex.neshan.map.markers.PoiItem;

/**
 * Finding things from the main screen: search by typed and spoken words through the bundled
 * Lucene index, nearby places by category and public transport around the map centre from the bundled
 * database.
 */
@RunWith(RobolectricTestRunner.class)
public class FindingThingsTest {
    /**
     * The harness rule; every test gets its main screen from it through startFromLauncher.
     */
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void typedWordListsSeedPlaceAndPickShowsItOnMap() throws Exception {
        MainActivity2 main = app.startFromLauncher();
        main.findViewById(R.id.tvSearch).performClick();
        // The click's fragment transaction is posted, so it must run before the fragment can be
        // looked up by its tag.
        AppHarness.idle();
        View search = main.getSupportFragmentManager().findFragmentByTag("search").getView();
        ((EditText) search.findViewById(R.id.etSearchWord)).setText("صالحی");
        LinearLayout results = search.findViewById(R.id.llSearch);
        // Rows are added after the search finishes in the background, so this polls until the
        // first row exists, up to the limit of 30.
        AppHarness.await(() -> results.getChildCount() > 0, 30);

        View row = results.getChildAt(0);
        assertEquals("داروخانه دکتر صالحی", title(results, 0));
        row.performClick();
        AppHarness.idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("showPointDetail"));
        // The pick moves the map focus onto the place; the comparison allows 0.5 map units either
        // way.
        assertEquals(5673898.8, main.getMapView().getFocusPos().getX(), 0.5);
        // The picked row becomes the newest history entry, at index 0.
        assertEquals("داروخانه دکتر صالحی", SearchHistoryCache.getInstance(main).getRecentEntries().get(0).getTitle());
    }

    @Test
    public void spokenWordIsSearchedAndEmptyTextShowsHistory() throws Exception {
        MainActivity2 main = app.startFromLauncher();
        main.findViewById(R.id.ibVoiceSearch).performClick();
        AppHarness.idle();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        // The result below is delivered with this same intent, so the screen gets it under this
        // request code.
        assertEquals(2500, asked.requestCode);
        Intent spoken = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Collections.singletonList("کتاب")));
        // Returns RESULT_OK with one recognised phrase; the screen is expected to put it into the
        // search field and search for it.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, spoken);
        View search = main.getSupportFragmentManager().findFragmentByTag("search").getView();
        EditText input = search.findViewById(R.id.etSearchWord);
        LinearLayout results = search.findViewById(R.id.llSearch);
        AppHarness.await(() -> results.getChildCount() > 0, 30);
        assertEquals("کتاب", input.getText().toString());
        assertEquals("کافه کتاب آفتاب", title(results, 0));

        // too short: the help text instead of a search
        input.setText("کت");
        // Two characters are fewer than a search needs, so the help view shows and the result list
        // is hidden.
        AppHarness.await(() -> search.findViewById(R.id.tvSearchHelp).getVisibility() == View.VISIBLE, 10);
        assertEquals(View.GONE, results.getVisibility());
        // spaces only: after the pause no search runs, the default view with the history comes back
        input.setText("  ");
        // Text of spaces only counts as empty: the history view comes back and the clear button is
        // hidden.
        AppHarness.await(() -> search.findViewById(R.id.llLoadedHistory).getVisibility() == View.VISIBLE, 10);
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.ibClearSearchWord).getVisibility());
    }

    @Test
    public void busFilterLeavesOutLinesAndStationsAndASquareOpensAsPlace() throws Exception {
        MainActivity2 main = app.startFromLauncher();
        main.findViewById(R.id.tvSearch).performClick();
        AppHarness.idle();
        View search = main.getSupportFragmentManager().findFragmentByTag("search").getView();
        ((EditText) search.findViewById(R.id.etSearchWord)).setText("آزادی");
        LinearLayout results = search.findViewById(R.id.llSearch);
        // rows arrive one by one; all filters on: the station, both directions of line 12, the square and a place on it
        AppHarness.await(() -> results.getChildCount() == 5, 30);
        // The sleep and the second idle give any late row time to arrive, so the count below fails
        // if a sixth row follows.
        Thread.sleep(300);
        AppHarness.idle();
        assertEquals(5, results.getChildCount());
        assertEquals("ایستگاه میدان آزادی", title(results, 0));
        // a bus line has no position: no distance, its number under the title
        assertEquals(View.GONE, results.getChildAt(1).findViewById(R.id.tvDistance).getVisibility());
        assertEquals("شماره خط : 12", ((TextView) results.getChildAt(1).findViewById(R.id.tv2)).getText().toString());

        // Switching the bus filter reruns the search, which the progress bar shows.
        search.findViewById(R.id.tvBuses).performClick();
        AppHarness.await(() -> search.findViewById(R.id.pbSearch).getVisibility() == View.VISIBLE, 30);
        AppHarness.await(() -> results.getChildCount() == 2, 30);
        // the search publishes a row every 20 ms: no third one follows
        Thread.sleep(300);
        AppHarness.idle();
        assertEquals(2, results.getChildCount());
        assertEquals("میدان آزادی", title(results, 0));
        assertEquals("داروخانه شبانه روزی مهر", title(results, 1));
        // the square is no stored point: it opens as a named place, not as the point with its id
        results.getChildAt(0).performClick();
        AppHarness.idle();
        // Opening the square adds a fragment tagged showRoadDetail and none tagged
        // showPointDetail.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("showRoadDetail"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("showPointDetail"));
    }

    @Test
    public void nearbyListsSeedPlacesAroundMapCentreByCategory() throws Exception {
        MainActivity2 main = app.startFromLauncher();
        main.findViewById(R.id.vNearby).performClick();
        ListView categories = nearbyPage(main, 2);
        // the seed points within 500 m of the start centre, nearest category first, the trap point left out
        assertEquals(9, categories.getAdapter().getCount());
        assertEquals("داروخانه", ((TextView) row(categories, 0).findViewById(R.id.tvTitle)).getText().toString());
        View cafes = row(categories, 1);
        assertEquals("کافه", ((TextView) cafes.findViewById(R.id.tvTitle)).getText().toString());

        cafes.findViewById(R.id.tvShow).performClick();
        AppHarness.idle();
        // The show button posts a message fragment whose "message" argument joins the category
        // name and the word for nearby.
        assertEquals("کافه - نزدیک", main.getSupportFragmentManager().findFragmentByTag("message").getArguments().getString("message"));

        // a place of the group: its layer is switched on, so the place is on the map, under the layer's name
        cafes.findViewById(R.id.vHeader).performClick();
        View cafe = ((LinearLayout) cafes.findViewById(R.id.llChild)).getChildAt(0);
        cafe.performClick();
        AppHarness.idle();
        assertEquals("کافه", main.getSupportFragmentManager().findFragmentByTag("message").getArguments().getString("message"));
        // The row's tag holds the PoiItem it was built from; its position is the one the map layer
        // must contain.
        MapPos at = ((PoiItem) cafe.getTag()).getPosition();
        // The layer fills in the background, so this polls for an element whose centre is exactly
        // that position.
        AppHarness.await(() -> {
            VectorElementVector shown = ((VectorLayer) LayerManager.getInstance(null).getLayerRegistry().getLayer("cafe")).getDataSource().getAll();
            for (int i = 0; i < shown.size(); i++)
                if (shown.get(i).getGeometry().getCenterPos().equals(at))
                    return true;
            return false;
        }, 30);
    }

    @Test
    public void publicTransportListsLinesAtNearbyStation() throws Exception {
        MainActivity2 main = app.startFromLauncher();
        main.findViewById(R.id.vPublicTransport).performClick();
        ListView transport = nearbyPage(main, 0);
        // Only one category, the bus lines, is near the start centre.
        assertEquals(1, transport.getAdapter().getCount());
        View buses = row(transport, 0);
        assertEquals("خطوط اتوبوس", ((TextView) buses.findViewById(R.id.tvTitle)).getText().toString());

        buses.findViewById(R.id.vHeader).performClick();
        LinearLayout lines = buses.findViewById(R.id.llChild);
        assertEquals(2, lines.getChildCount());
        assertEquals("خط 12 : میدان آزادی - گوهردشت", ((TextView) lines.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("ایستگاه بلوار جمهوری", ((TextView) lines.getChildAt(0).findViewById(R.id.tvDescription)).getText().toString());
        assertEquals("خط 12 : گوهردشت - میدان آزادی", ((TextView) lines.getChildAt(1).findViewById(R.id.tvTitle)).getText().toString());
    }

    /** The list of the nearby screen's page at that tab, once its results are in. */
    private static ListView nearbyPage(MainActivity2 main, int tab) throws Exception {
        // Lets the click's posted transaction run, so the fragment tagged nearBy exists before it
        // is looked up.
        AppHarness.idle();
        ViewPager pager = main.getSupportFragmentManager().findFragmentByTag("nearBy").getView().findViewById(R.id.vpMain);
        // The tests use tab 2 for the place categories and tab 0 for public transport.
        Fragment page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(tab);
        ListView list = page.getView().findViewById(R.id.lvMain);
        // The adapter is set only once the page's results are in, so a set adapter means the list
        // is ready.
        AppHarness.await(() -> list.getAdapter() != null, 30);
        return list;
    }

    private static String title(LinearLayout results, int position) {
        // Each search row shows its title in the view with id tv.
        return ((TextView) results.getChildAt(position).findViewById(R.id.tv)).getText().toString();
    }

    private static View row(ListView list, int position) {
        // With a null convertView the adapter builds a new row view, so clicks on it act on that
        // view and not on one already in the list.
        return list.getAdapter().getView(position, null, list);
    }
}
