/*
 * Shows places, bus stations and bus lines near a map position, or hits for a keyword, as pages in
 * a tabbed pager. initData reads the position and the optional keyword from the arguments, picks a
 * mode, builds the TabsAdapter and starts PlacesLoader. Each loader thread runs a spatial SQL
 * query or a PointSearcher lookup, then posts its list to ResultHandler with a what code. On the
 * main thread, place results fill the distance and category pages and then start the station or
 * line loaders, whose results go to the transport or road page. The mode flags and the adapter's
 * tab indexes are shared by the adapter, the loaders and the display methods.
 */
package org.zenvevex.neshan.fragments.FloatFragment;

import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.vividsolutions.jts.geom.Geometry;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.queryParser.ParseException;
import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.markers.BusLineLayer;
import org.zenvevex.neshan.map.markers.PoiItem;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.index.PointSearcher;
import org.zenvevex.neshan.util.DimenUtils;
import org.zenvevex.neshan.util.FontManager;
import org.zenvevex.neshan.util.StringUtils;
import org.zenvevex.neshan.fragments.FloatFragment.helper.FloatFragment;
import org.talsario.core.MapPos;

public class FloatNearbyFragment extends FloatFragment {

    /**
     * Built from the "x" and "y" arguments and null unless both are present. The nearby SQL
     * queries format its coordinates, so nearby mode needs it set.
     */
    private MapPos position;

    /**
     * Stays null when there is no "key" argument. A null or empty keyword selects nearby mode; a
     * non-empty one selects keyword search.
     */
    private String keyword = null;

    /**
     * When true, the adapter adds both a transit page and a road page, and both the line loader
     * and the station loader run after the places arrive.
     */
    private boolean hasBothTabs = false;
    /**
     * Set by initData when there is no keyword. It puts a public-transport page first and leads to
     * a bus-station query.
     */
    private boolean publicTransportOnly = false;
    /**
     * Set by initData when the keyword is non-empty. It is the opposite case to
     * publicTransportOnly, so initData sets exactly one of the two.
     */
    private boolean keywordSearch = false;


    //<editor-fold desc="Initialization & Bindings">

    @Override
    protected void initViews() {

    }

    @Override
    protected void bindListeners() {

        // Clicking the back label only calls the base class's notifyActivityReady.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyActivityReady();
            }
        });

    }

    @Override
    protected void initData() {

        // Both coordinates are needed; with only one of them, position stays null.
        if (getArguments().containsKey("x") && getArguments().containsKey("y")) {
            position = new MapPos(getArguments().getDouble("x"),
                    getArguments().getDouble("y"));
        }

        if (getArguments().containsKey("key")) {
            keyword = getArguments().getString("key");
        }

        StringUtils.isNotEmpty(keyword);
        if (StringUtils.isNotEmpty(keyword)) {
            keywordSearch = true;
        }

        if (!StringUtils.isNotEmpty(keyword)) {
            publicTransportOnly = true;
        }

        // The flags must be set before this line, because the adapter constructor reads
        // publicTransportOnly, hasBothTabs and keyword to decide its pages and tab indexes.
        pagerAdapter = new TabsAdapter(getActivity().getSupportFragmentManager(), StringUtils.isNotEmpty(keyword));
        viewPager.setAdapter(pagerAdapter);
        // Keeping every page within the offscreen limit stops the pager from destroying hidden
        // pages while results are being delivered to them.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        tabLayout.setupWithViewPager(viewPager);

        // getBoolean returns false when the key is absent, so by default the last tab, the
        // category page, is selected. With three pages that is index 2.
        if (!getArguments().getBoolean("publicTransport")) {
            viewPager.setCurrentItem(pagerAdapter.getCount() - 1);
        }

        DimenUtils.setTabsTypeface(tabLayout, FontManager.getInstance(getContext()).getLightTypeface());
        // The handler has to exist before the loader starts, because the loader thread posts its
        // result to uiHandler.
        uiHandler = new ResultHandler(this);
        new PlacesLoader(position, keyword).start();
    }



    @Override
    protected View createView(LayoutInflater inflater) {

        // The view is inflated without a parent, and the three views bound here are the ones
        // initData later wires together.
        View base = inflater.inflate(R.layout.float_nearby_fragment, null);

        backButton = (TextView) base.findViewById(R.id.tvBack);
        tabLayout = (TabLayout) base.findViewById(R.id.tlMain);
        viewPager = (ViewPager) base.findViewById(R.id.vpMain);

        return base;
    }

    //</editor-fold>

    //<editor-fold desc="UI results">
    private void showPublicResults(List<PoiItem> items) {

        ((FloatNearbyFragmentPage) pagerAdapter.getItem(pagerAdapter.distanceTab))
                .showItems(items, keyword);
        ((FloatNearbyFragmentPage) pagerAdapter.getItem(pagerAdapter.categoryTab))
                .showItems(items, keyword);

        // The other loaders start only after the place results are shown, so line and station
        // queries always follow the first query rather than running alongside it.
        if (hasBothTabs) {
            new LinesLoader(keyword).start();
            new BusStationLoader(position).start();
        } else if (publicTransportOnly) {

            new BusStationLoader(position).start();

        } else if (keywordSearch) {
            new LinesLoader(keyword).start();
        }
    }

    /**
     * pageId is the message's what code: 1 comes from LinesLoader and 2 from BusStationLoader.
     */
    private void showResultsForPage(List<PoiItem> items, int pageId) {

        // Without both tabs, either code goes to transportTab, index 0. That is the
        // PUBLIC_TRANSPORT page in nearby mode and the ROAD page in keyword search.
        if (hasBothTabs) {
            if (pageId == 1) {
                ((FloatNearbyFragmentPage) pagerAdapter.getItem(pagerAdapter.roadTab))
                        .showItems(items, keyword);
            } else if (pageId == 2) {
                ((FloatNearbyFragmentPage) pagerAdapter.getItem(pagerAdapter.transitTab))
                        .showItems(items, keyword);
            }

        } else {
            ((FloatNearbyFragmentPage) pagerAdapter.getItem(pagerAdapter.transportTab))
                    .showItems(items, keyword);
        }
    }

    /**
     * Loads bus stations near the position, or keyword hits in layers 2 and 3, and posts them with
     * what code 2.
     */
    private class BusStationLoader extends Thread {
        private MapPos position;

        BusStationLoader(final MapPos position) {
            this.position = position;
        }

        @Override
        public void run() {

            try {
                List<PoiItem> items = new ArrayList<>();

                if (!StringUtils.isNotEmpty(keyword)) {

                    // Returns one row per station and line pair, so a station served by three
                    // lines gives three items. The && test keeps stations whose bounding box
                    // overlaps a 500-unit buffer around the point, in SRID 3857 units, and the
                    // results are ordered nearest first. Each ?1 reads the single bound parameter.
                    String query = "SELECT\n"
                            + "BUS_STATIONS.ID as BSID,\n"
                            + "BUS_STATIONS.GEOMETRY as STATIONS_GEOMETRY ,\n"
                            + "BUS_STATIONS.TITLE as STATIONS_TITLE,\n"
                            + "BUS_LINES.ID as BLID,\n"
                            + "BUS_LINES.LINE_NUMBER,\n"
                            + "BUS_LINES.TITLE as LINE_TITLE,\n"
                            + "BUS_LINES.GEOMETRY as LINE_GEOMETRY,\n"
                            + "STATION_LINE.`ORDER` as STATIONS_ORDER,\n"
                            + "ST_Distance(BUS_STATIONS.GEOMETRY,ST_GeomFromText(?1,3857)) AS DISTANCE\n"
                            + "FROM BUS_STATIONS JOIN STATION_LINE ON (BUS_STATIONS.ID=STATION_LINE.STATION_ID)"
                            + "JOIN BUS_LINES ON (BUS_LINES.ID=STATION_LINE.LINE_ID)\n"
                            + "WHERE ST_BUFFER(st_geomfromtext(?1,3857),500) && BUS_STATIONS.GEOMETRY \n"
                            + "ORDER BY ST_Distance(BUS_STATIONS.GEOMETRY,ST_GeomFromText(?1,3857))";

                    // The connection is wrapped so the result set can be unwrapped to a
                    // SpatialResultSet, which provides getGeometry for the two geometry columns.
                    Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(getActivity()));
                    PreparedStatement statement = connection.prepareStatement(query);
                    // Locale.US makes %f use a dot as the decimal point, with six decimals. For
                    // example, x 5712345.5 and y 4271000 become "POINT (5712345.500000
                    // 4271000.000000)".
                    statement.setString(1, String.format(Locale.US, "POINT (%f %f)", position.getX(), position.getY()));

                    ResultSet rs = statement.executeQuery();
                    SpatialResultSet srs = rs.unwrap(SpatialResultSet.class);

                    String type = "bus";

                    while (srs.next()) {
                        String id = srs.getString("BLID");
                        // The numeric line id and the layer id are both derived from the BLID
                        // string by StringUtils.
                        int line_id = StringUtils.parseLineId(id);
                        String layer_id = StringUtils.parseLayerId(id);

                        // A line number stored as "12.0" is shown as "12".
                        String mainTitle = srs.getString("LINE_NUMBER").replace(".0","");
                        String subTitle = String.format(Locale.US, "%s %s : %s", "خط", mainTitle, srs.getString("LINE_TITLE"));
                        String title = String.format(Locale.US, "%s %s", "\u0627\u06cc\u0633\u062a\u06af\u0627\u0647", srs.getString("STATIONS_TITLE"));
                        Geometry stations_geometry = srs.getGeometry("STATIONS_GEOMETRY");
                        Geometry line_geometry = srs.getGeometry("LINE_GEOMETRY");
                        // Each row becomes one BusLineLayer that carries both the station point
                        // and the whole line geometry, together with the display titles built
                        // above.
                        BusLineLayer busLineLayer =
                                new BusLineLayer(line_id, stations_geometry, line_geometry, subTitle, title, type, "BUS",
                                        mainTitle, layer_id);

                        // The distance computed in SQL is kept, so the item's distance agrees with
                        // the order of the query.
                        busLineLayer.setDistance(srs.getDouble("DISTANCE"));
                        items.add(busLineLayer);
                    }

                    srs.close();
                    statement.close();
                } else {

                    // In keyword mode, stations come from the search index instead of SQL, limited
                    // to layers 2 and 3.
                    ArrayList<Integer> layers = new ArrayList<>();
                    layers.add(2);
                    layers.add(3);

                    PointSearcher pointSearcher = new PointSearcher(getContext());
                    List<PoiItem> search = pointSearcher.search(keyword, layers);
                    items.addAll(search);
                }

                // An empty list is still posted. When an exception is thrown, nothing is posted
                // and the target page keeps whatever it showed before.
                uiHandler.obtainMessage(2, items).sendToTarget();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }



    /**
     * Searches layer 0 of the index for the keyword and posts the hits with what code 1.
     */
    private class LinesLoader extends Thread {
        private String keyword;

        LinesLoader(String key) {
            keyword = key;
        }

        @Override
        public void run() {

            try {
                List<PoiItem> items = new ArrayList<>();
                // Parse and I/O errors from the search are caught here, so an empty list is still
                // sent to the page.
                try {
                    ArrayList<Integer> layers = new ArrayList<>();
                    layers.add(0);
                    PointSearcher pointSearcher = new PointSearcher(getContext());
                    List<PoiItem> search = pointSearcher.search(keyword, layers);
                    items.addAll(search);
                } catch (ParseException | IOException e) {
                    e.printStackTrace();
                }

                uiHandler.obtainMessage(1, items).sendToTarget();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Produces the first result list, posted with what code 0, which showPublicResults uses to
     * fill the distance and category pages.
     */
    private class PlacesLoader extends Thread {

        private MapPos position;
        private String keyword;


        PlacesLoader(final MapPos position, final String key) {
            this.position = position;
            keyword = key;
        }

        @Override
        public void run() {

            try {
                List<PoiItem> items = new ArrayList<>();

                // With no keyword, every point within the 500-unit buffer around the position is
                // listed, leaving out rows whose is_trap is set, and sorted by distance.
                if (!StringUtils.isNotEmpty(keyword)) {

                    Connection connection = ServiceFactory.getConnection(getActivity());
                    String query =
                            "SELECT titles.value AS name , \n" +
                                    "       st_x(GEOMETRY) AS x,        st_y(GEOMETRY) AS y, \n" +
                                    "       address.value AS description,        points.*,        layers.`table` AS type, \n" +
                                    "       st_distance(geometry,st_geomfromtext(?1,3857)) AS distance , \n" +
                                    "       layers.id AS layer_id \n" +
                                    "FROM points  \n" +
                                    "     JOIN layers ON layers.id = points.layer_id  \n" +
                                    "     LEFT JOIN (SELECT point_id, value \n" +
                                    "                FROM metadata AS mtv \n" +
                                    "                     JOIN metadata_dic AS mtvd ON  mtv.dic_id = mtvd.id AND mtvd.fieldName = 'address' \n" +
                                    "               ) AS address ON  address.point_id = points.id \n" +
                                    "     LEFT JOIN (SELECT point_id, value \n" +
                                    "                FROM metadata AS mtv \n" +
                                    "                     JOIN  metadata_dic AS mtvd ON mtv.dic_id = mtvd.id AND mtvd.fieldName = 'title' \n" +
                                    "               ) AS titles ON titles.point_id = points.id WHERE \n" +
                                    " ST_BUFFER(st_geomfromtext(?1,3857),500) && geometry \n" +
                                    "      AND points.is_trap = 0 \n" +
                                    " ORDER BY st_distance(geometry,st_geomfromtext(?1,3857))";

                    PreparedStatement statement = connection.prepareStatement(query);
                    // This query binds a three-coordinate point with a Z value of 0, unlike the
                    // two-coordinate point used in the station query.
                    statement.setString(1, String.format(Locale.US, "POINT (%f %f 0)", position.getX(), position.getY()));
                    ResultSet rs = statement.executeQuery();
                    while (rs.next()) {
                        // X and Y come from st_x and st_y of the point geometry, so the item is
                        // placed in the same projected coordinates as the query.
                        MapPos pos = new MapPos(rs.getDouble("X"), rs.getDouble("Y"));
                        String name = rs.getString("name");
                        // The titles join is a LEFT JOIN, so a point with no title metadata comes
                        // back with a null name, which is shown as an empty string.
                        if (name == null) {
                            name = "";
                        }
                        PoiItem item = new PoiItem(rs.getInt("id"),
                                pos, name, rs.getString("description"), rs.getString("type"), rs.getString("name"));
                        item.setDistance(rs.getDouble("distance"));
                        // Nearby results have no relevance ranking, so every score is 0.
                        item.setScore(0f);
                        item.setLayerId(rs.getInt("layer_id"));
                        // is_transparent comes from the points.* columns, not from a computed
                        // alias.
                        item.setTransparent(rs.getBoolean("is_transparent"));
                        items.add(item);
                    }

                    rs.close();
                    statement.close();

                } else {

                    // In keyword mode, places are searched only in layer 1 of the index.
                    ArrayList<Integer> layersForDistance = new ArrayList<>();
                    layersForDistance.add(1);

                    PointSearcher pointSearcher = new PointSearcher(getContext());
                    List<PoiItem> search = pointSearcher.search(keyword, layersForDistance);

                    // Without a position, hits keep the search order and whatever distances the
                    // searcher returned.
                    if (position != null) {
                        // sort search results by their distance to the given position
                        List<PoiItem> ordered = new ArrayList<>(search);

                        // The sort is stable, so hits at exactly the same distance keep their
                        // search order.
                        for (PoiItem o : ordered) {
                            // Each hit's distance is replaced by its distance from the position
                            // before sorting, so the values shown match the new order.
                            o.setDistance(position.distanceFromPoint(o.getPosition()));
                        }
                        Collections.sort(ordered, new Comparator<PoiItem>() {
                            @Override
                            public int compare(PoiItem a, PoiItem b) {
                                return Double.compare(a.getDistance(), b.getDistance());
                            }
                        });

                        items.addAll(ordered);
                    } else {
                        items.addAll(search);
                    }

                }

                // Posted from the worker thread; ResultHandler handles it on the thread its
                // Handler is bound to.
                uiHandler.obtainMessage(0, items).sendToTarget();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The weak reference keeps queued messages from holding the fragment in memory. Messages are
     * dropped when the fragment is gone, when isAdded() returns false, or when obj is null.
     */
    private static class ResultHandler extends Handler {

        /**
         * Holds the fragment weakly, so an outstanding message does not keep the fragment in
         * memory.
         */
        private WeakReference<FloatNearbyFragment> fragmentRef;

         ResultHandler(FloatNearbyFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        // what: 0 = nearby places, 1 = route search results, 2 = bus stations
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {

            FloatNearbyFragment activity = fragmentRef.get();

            if (activity == null || !activity.isAdded() || msg.obj == null)
                return;

            // Code 0 goes to showPublicResults, codes 1 and 2 go to showResultsForPage, and any
            // other code is ignored.
            if (msg.what == 0) {
                activity.showPublicResults((List<PoiItem>) msg.obj);
            } else if (msg.what == 1 || msg.what == 2) {
                activity.showResultsForPage((List<PoiItem>) msg.obj, msg.what);
            }
        }
    }

    //</editor-fold>

    //<editor-fold desc="View For Data Bindings" >

    private TextView backButton;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    //</editor-fold>

    private TabsAdapter pagerAdapter;
    /**
     * Created in initData before any loader starts; every loader posts its results through this
     * field.
     */
    private ResultHandler uiHandler;

    /**
     * The tab index fields say where each kind of result goes. A value of -1 means that page is
     * absent. The defaults of 0 and 1 fit a layout with no leading page.
     */
    private class TabsAdapter extends FragmentStatePagerAdapter {

        int transportTab = -1;
        int distanceTab = 0;
        int categoryTab = 1;
        int transitTab = -1;
        int roadTab = -1;

        private List<Fragment> pages = new ArrayList<>();
        private List<String> titles = new ArrayList<>();

        TabsAdapter(FragmentManager fm, boolean hasKeyword) {
            super(fm);

            // Tabs are fixed by default; only the four-page layout switches to scrollable.
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            // In nearby mode the pages are public transport, distance and category, at indexes 0,
            // 1 and 2.
            if (publicTransportOnly) {
                pages.add(FloatNearbyFragmentPage.newInstance("PUBLIC_TRANSPORT"));
                titles.add("\u062d\u0645\u0644 \u0648 \u0646\u0642\u0644 \u0647\u0645\u06af\u0627\u0646\u06cc");
                transportTab = 0;
                distanceTab = 1;
                categoryTab = 2;
            } else if (hasBothTabs) {
                pages.add(FloatNearbyFragmentPage.newInstance("PUBLIC_TRANSPORT"));
                titles.add("\u062d\u0645\u0644 \u0648 \u0646\u0642\u0644 \u0647\u0645\u06af\u0627\u0646\u06cc");
                pages.add(FloatNearbyFragmentPage.newInstance("ROAD"));
                titles.add("\u0645\u0639\u0627\u0628\u0631 \u0648 \u0645\u062d\u0644\u0627\u062a");
                roadTab = 1;
                transitTab = 0;
                distanceTab = 2;
                categoryTab = 3;
                tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            } else if (StringUtils.isNotEmpty(keyword)) {
                pages.add(FloatNearbyFragmentPage.newInstance("ROAD"));
                titles.add("\u0645\u0639\u0627\u0628\u0631 \u0648 \u0645\u062d\u0644\u0627\u062a");
                transportTab = 0;
                distanceTab = 1;
                categoryTab = 2;
            }

            // Distance and category are always the last two pages, which is why initData can
            // select the category page at getCount() - 1.
            pages.add(FloatNearbyFragmentPage.newInstance("DISTANCE"));
            titles.add("\u0628\u0631\u0627\u0633\u0627\u0633 \u0641\u0627\u0635\u0644\u0647");

            pages.add(FloatNearbyFragmentPage.newInstance("CATEGORY"));
            titles.add("\u0628\u0631\u0627\u0633\u0627\u0633 \u062f\u0633\u062a\u0647\u200c\u0628\u0646\u062f\u06cc");
        }

        /**
         * Returns the stored instance instead of creating a new one, so the casts in the display
         * methods reach the same page objects the pager shows.
         */
        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public int getCount() {
            // The count is read from titles, which the constructor fills in step with pages.
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

    }


}
