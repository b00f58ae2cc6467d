/*
 * Shows one bus line and its ordered stations in a bottom sheet. initContent or setLine records
 * the line id, line number and optional start point. LineLoadTask then reads the line row and its
 * stations off the main thread. If the sheet still wants that line, openMetroTimings fills the
 * headers, marks the stations near the start point and adds one row per station. Each fill also
 * starts ReturnRouteTask, which looks for the line running the other way and offers a button to
 * draw it. resetActivityFlag disposes pending Rx requests and clears the map selection.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.map.util.BitmapHelper;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.MapBottomSheetFragment;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.markers.BusLineLayer;
import org.zenvevex.neshan.map.markers.PoiItem;
import org.zenvevex.neshan.model.common.BusLine;
import org.zenvevex.neshan.model.common.BusStation;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.util.DimenUtils;
import org.zenvevex.neshan.util.FontManager;
import org.zenvevex.neshan.util.StringUtils;
import org.talsario.core.MapPos;
import org.talsario.styles.MarkerStyle;
import org.talsario.styles.MarkerStyleBuilder;
import org.talsario.utils.BitmapUtils;

public class BusLineDetailFragment extends MapBottomSheetFragment {

    /**
     * The line the sheet currently wants. A fresh object is assigned on each load, so LineLoadTask
     * can tell when its result is stale.
     */
    private BusLine line;
    /**
     * Start point used for station distances, or null when none was given.
     */
    private MapPos position;
    private io.reactivex.disposables.Disposable primaryRequest;
    private io.reactivex.disposables.Disposable secondaryRequest;

    /**
     * Station row views in station order, rebuilt on every fill and cleared by resetViews.
     */
    private List<View> stationViews;

    /**
     * Size-20 marker styles built from the regular and the for-disabled bus icons, both kept
     * visible when overlapped.
     */
    private MarkerStyle stationMarkerStyle, disabledMarkerStyle;

    @Override
    protected void initContent() {
        super.initContent();
        line = new BusLine();
        line.id = getArguments().getLong("bid", 0);
        line.lineNumber = getArguments().getString("ln", "0");


        MarkerStyleBuilder mb = new MarkerStyleBuilder();
        mb.setSize(20);
        mb.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(BitmapHelper.drawableToBitmap(getResources().getDrawable(R.drawable.ic_bus_live))));
        mb.setHideIfOverlapped(false);
        stationMarkerStyle = mb.buildStyle();

        MarkerStyleBuilder mbe = new MarkerStyleBuilder();
        mbe.setSize(20);
        mbe.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(BitmapHelper.drawableToBitmap(getResources().getDrawable(R.drawable.ic_bus_live_for_disabled))));
        mbe.setHideIfOverlapped(false);
        disabledMarkerStyle = mbe.buildStyle();

        // Both coordinates must be nonzero to count as a start point; for example srx 51.3 with
        // sry 0 leaves position null, so no distances are shown.
        if (getArguments().getDouble("srx", 0) != 0 && getArguments().getDouble("sry", 0) != 0)
            position = new MapPos(getArguments().getDouble("srx", 0), getArguments().getDouble("sry", 0));
        else
            position = null;

        // THREAD_POOL_EXECUTOR lets this load run alongside other AsyncTasks instead of queuing
        // behind them on the serial executor.
        new LineLoadTask(line.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void resetViews() {
        super.resetViews();
        if (stationViews != null)
            stationViews.clear();
    }

    private void openMetroTimings() {
        if(isNotMainActivityHost()) {
            closeSheet();
            return;
        }

        // Without a number or title the header cannot be filled, so the sheet closes.
        if (line == null || line.lineNumber == null || line.title == null) {
            closeSheet();
            return;
        }

        if (StringUtils.hasText(line.lineNumber))
            setH1("خط " + line.lineNumber, R.color.cyan, R.color.white);

        if (StringUtils.hasText(line.title))
            setH2(line.title, R.color.text, R.color.white);

        // With two or more stations, the subtitle set above is overwritten by the first and last
        // station titles; for example stations A, B, C give "A/C".
        if (line.stations.size() > 1)
            setH2(line.stations.get(0).title + "/" + line.stations.get(line.stations.size() - 1).title, R.color.text, R.color.white);

        setTintedIcon(getResources().getDrawable(R.drawable.ic_bus_line), R.color.cyan, R.color.white);


        stationViews = new ArrayList<>();

        int nsid = 0, n2sid = 0;

        // Nearest station to the start point, and the one that was nearest before it
        if (position != null) {
            // A distance of 0 doubles as "nothing yet", so the first station always becomes the
            // candidate. Each closer station pushes the previous holder into n2sid, so distances
            // 5, 2, 3 mark the second station nearest and the first as n2sid, even though the
            // third is closer than the first.
            double firstDistance = 0;
            for (BusStation bs : line.stations) {
                double d = bs.position.distanceFromPoint(position);
                if (firstDistance == 0 || d < firstDistance) {
                    firstDistance = d;
                    n2sid = nsid;

                    nsid = bs.id;
                }
            }
        }

        // Each row fills the width (-1 is MATCH_PARENT) and has a fixed 80dp height.
        int itemHeight = DimenUtils.dpToPx(getContext(), 80);
        for (int i = 0; i < line.stations.size(); i++) {
            BusStation b = line.stations.get(i);
            stationViews.add(addCustomViewWithParams(createStationView(b, i == 0, i == line.stations.size() - 1, b.id == nsid, b.id == n2sid), new LinearLayout.LayoutParams(-1, itemHeight)));
        }

        for (int i = 0; i < line.tags.size(); i++)
            addTag(line.tags.get(i));


        // Started anew on every fill, with the id of the line just shown.
        new ReturnRouteTask(line.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        addPeek(200);
        reloadPeekSize();
    }

    private View createStationView(final BusStation station, boolean isFirst, boolean isLast, boolean isNearest, boolean isNearest2) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View v = inflater.inflate(R.layout.bsl_bus_station_item, null);
        RelativeLayout rlDash = (RelativeLayout) v.findViewById(R.id.rlDash);
        // Padding trims the dash line at the route ends. setPadding sets all four sides, so for a
        // one-station line both checks pass and the later call leaves only the bottom padding.
        if (isFirst)
            rlDash.setPadding(0, DimenUtils.dpToPx(getContext(), 34), 0, 0);

        if (isLast)
            rlDash.setPadding(0, 0, 0, DimenUtils.dpToPx(getContext(), 34));

        LinearLayout background = (LinearLayout) v.findViewById(R.id.llBase);
        TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
        TextView tvSubTitle = (TextView) v.findViewById(R.id.tvSubTitle);
        TextView tvDistance = (TextView) v.findViewById(R.id.tvDistance);
        ImageButton ibLoadBusStation = (ImageButton) v.findViewById(R.id.ibLoadStation);

        // The load button is stored as the row's tag, so code holding the row view can reach it
        // without another lookup.
        v.setTag(ibLoadBusStation);

        tvTitle.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
        tvSubTitle.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
        tvDistance.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());


        ibLoadBusStation.setColorFilter(getResources().getColor(R.color.cyan), PorterDuff.Mode.SRC_ATOP);

        tvTitle.setText(station.title);
        tvSubTitle.setText("خطوط: " + station.lineNames);
        // Only the nearest and previously nearest stations show a distance and get a green or blue
        // background; the distance is hidden again when there is no start point.
        if (isNearest || isNearest2) {
            tvDistance.setVisibility(View.VISIBLE);
            if (position != null) {
                tvDistance.setText(StringUtils.formatDistance(station.position.distanceFromPoint(position)));
            } else
                tvDistance.setVisibility(View.GONE);

            if (isNearest)
                background.setBackgroundDrawable(getResources().getDrawable(R.drawable.bus_station_bg_green));
            else if (isNearest2)
                background.setBackgroundDrawable(getResources().getDrawable(R.drawable.bus_station_bg_blue));
        }

        // Tapping a row shows that station as a place result on the main map, reached through a
        // cast to MainActivity2.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity2) getActivity()).getMapFragment().showPlaceResult(new PoiItem(station.id, station.position, "", "", "busstations", ""));
            }
        });

        return v;
    }

    /**
     * Returns the id of the line the sheet is set to, which setLine updates before its load
     * finishes.
     */
    public long openMetroPrices() {
        return line.id;
    }

    /**
     * The new line object is assigned before the load starts, so a LineLoadTask still running for
     * the old object sees line != target and drops its result.
     */
    public void setLine(long id, String lineNumber, MapPos startPoint) {
        resetViews();

        line = new BusLine();
        line.id = id;
        line.lineNumber = lineNumber;
        position = startPoint;
        new LineLoadTask(line.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void resetActivityFlag() {

        // Either request may be null or already finished, and only live ones are disposed; the map
        // selection is then cleared before the base reset.
        if(primaryRequest != null && !primaryRequest.isDisposed())
            primaryRequest.dispose();

        if(secondaryRequest != null && !secondaryRequest.isDisposed())
            secondaryRequest.dispose();

        if(isMainActivityHost()) {
            getFloatMapFragment().clearSelection();
        }

        super.resetActivityFlag();
    }

    /**
     * Finds the opposite direction of the line in the background, then on the UI thread adds a
     * button for it and draws it on the float map's marker layer.
     */
    private class ReturnRouteTask extends AsyncTask<Void, Void, Boolean> {

        private long lineId;
        private Geometry geometry;

        public ReturnRouteTask(long lineId) {
            this.lineId = lineId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return queryReturnLine(params);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            onReturnLineLoaded(aBoolean);
        }

        // Looks up the other line with the same line number (the opposite direction)
        protected Boolean queryReturnLine(Void... params) {
            Connection conn;
            boolean success = false;
            try {
                conn = SFSUtilities.wrapConnection(ServiceFactory.getConnection(getActivity()));
                // H2 lets ?1 appear twice while being bound once; the query selects rows sharing
                // the line's LINE_NUMBER and excludes the line itself.
                PreparedStatement pstmt = conn.prepareStatement("SELECT * FROM BUS_LINES WHERE LINE_NUMBER = (SELECT LINE_NUMBER FROM BUS_LINES WHERE ID = ?1) AND ID != ?1");
                pstmt.setLong(1, this.lineId);
                ResultSet rs = pstmt.executeQuery();
                SpatialResultSet srs = rs.unwrap(SpatialResultSet.class);
                // Only the first matching row is used, and lineId is overwritten with that row's
                // ID, so later steps refer to the return line.
                if (srs.next()) {
                    lineId = srs.getLong("ID");
                    geometry = srs.getGeometry("geometry");
                    success = true;
                }

                srs.close();
                pstmt.close();
                conn.close();
            } catch (SQLException e) {
                // After an error, success stays false and onReturnLineLoaded adds nothing.
                e.printStackTrace();
            }

            return success;
        }

        protected void onReturnLineLoaded(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (!isMainActivityHost())
                return;
            // Needs a found row with a positive id and a geometry; the new layer reuses the
            // current line's number.
            if (aBoolean && lineId > 0 && geometry != null) {
                int returnLineId = StringUtils.getLayerId(String.valueOf(lineId));
                String returnLayerName = StringUtils.getLayerName(String.valueOf(lineId));
                final BusLineLayer busLineLayer = new BusLineLayer(returnLineId, null, geometry, "", "", "bus", "BUS", line.lineNumber, returnLayerName);

                addHeaderAction("مسیر برگشت", R.drawable.ic_supplement_line_white_18dp, new Runnable() {
                    @Override
                    public void run() {
                        // The button checks the host again because it can be pressed long after
                        // the task finished, and it clears existing markers so only the return
                        // line is shown.
                        if (!isMainActivityHost())
                            return;
                        ((MainActivity2) getActivity()).getMapFragment().clearMarkers();

                        ((MainActivity2) getActivity()).getMapFragment().showMarker(busLineLayer);
                    }
                });

                // The return line is also drawn right away when the float map and its marker layer
                // exist.
                if (getFloatMapFragment() != null && getFloatMapFragment().getMarkerLayer() != null)
                    busLineLayer.addTo(getFloatMapFragment().getMarkerLayer());
            }
        }
    }

    /**
     * Loads the line row and its ordered stations in the background and passes them to
     * openMetroTimings if the request is still current.
     */
    private class LineLoadTask extends AsyncTask<Void, Void, Void> {

        private long lineId;
        private BusLine target;
        private BusLine loaded;

        public LineLoadTask(long lineId2) {
            this.lineId = lineId2;
            // target records which line object started this load. loaded starts as that same
            // object, so if no row matches, the stations are appended to it.
            this.target = line;
            this.loaded = line;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showLoading();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadLineData(params);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onLineLoaded(aVoid);
        }

        protected Void loadLineData(Void... params) {
            Connection conn;
            try {
                conn = SFSUtilities.wrapConnection(ServiceFactory.getConnection(getActivity()));
                PreparedStatement pstmt = conn.prepareStatement("SELECT * FROM BUS_LINES WHERE id = ?");
                pstmt.setLong(1, this.lineId);
                ResultSet rs = pstmt.executeQuery();
                SpatialResultSet srs = rs.unwrap(SpatialResultSet.class);
                if (srs.next()) {
                    loaded = new BusLine(srs);
                }

                // Stations are joined through STATION_LINE and sorted by its ORDER column, which
                // sets the row order and decides which stations count as first and last.
                PreparedStatement pstmt2 = conn.prepareStatement("SELECT BUS_STATIONS.* FROM BUS_STATIONS JOIN STATION_LINE ON BUS_STATIONS.ID = STATION_LINE.STATION_ID WHERE STATION_LINE.LINE_ID = ? ORDER BY STATION_LINE.`ORDER` ASC");
                pstmt2.setLong(1, this.lineId);
                ResultSet rs2 = pstmt2.executeQuery();
                SpatialResultSet srs2 = rs2.unwrap(SpatialResultSet.class);
                while (srs2.next()) {
                    loaded.stations.add(new BusStation(srs2));
                }

                srs.close();
                pstmt.close();
                srs2.close();
                pstmt2.close();
                conn.close();
            } catch (SQLException e) {
                // Errors are only printed; onLineLoaded still runs and shows whatever was loaded
                // before the failure.
                e.printStackTrace();
            }

            return null;
        }

        protected void onLineLoaded(Void aVoid) {
            super.onPostExecute(aVoid);
            // A later setLine replaced line after this task started, so this result is discarded
            // and hideLoading is left to the newer task.
            if (line != target)
                return;
            line = loaded;

            hideLoading();

            openMetroTimings();
        }

    }

}
