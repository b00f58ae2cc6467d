/*
 * Shows a bottom sheet for one live bus. initContent or updateBus stores the bus id, line id,
 * accessibility flag and map position. loadBusLine then reads the line row from BUS_LINES
 * synchronously and passes each row to showBus, which fills the headers, picks the icon and adds a
 * button that draws the line on the float map. The stored position is reused to pan the map when
 * the sheet state becomes 0, and resetActivityFlag clears the map selection before the base reset.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.markers.BusLineLayer;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.MapBottomSheetFragment;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.util.StringUtils;
import org.talsario.core.MapPos;

public class BusDetailFragment extends MapBottomSheetFragment {

    private int busId;
    private long lineId;
    private boolean accessibility;
    private MapPos position;


    @Override
    protected void initContent() {
        super.initContent();
        busId = getArguments().getInt("busId");
        lineId = getArguments().getLong("lineId");
        accessibility = getArguments().getBoolean("is_accessibility");
        // x and y are read without defaults, so missing keys give 0.0 and the position becomes (0,
        // 0).
        position = new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y"));
        loadBusLine(lineId);
    }

    private void loadBusLine(long id) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        boolean found = false;
            try {
            // closeQuietly in the finally block releases everything opened here, whether the query
            // succeeds, matches nothing or throws.
            conn = SFSUtilities.wrapConnection(ServiceFactory.getConnection(getActivity()));
                pstmt = conn.prepareStatement("SELECT * FROM BUS_LINES WHERE id = ?");
                pstmt.setLong(1, id);
                rs = pstmt.executeQuery();
                SpatialResultSet srs = rs.unwrap(SpatialResultSet.class);
                // Each matching row calls showBus and adds another header action. With no match
                // showBus never runs, so the sheet is closed instead.
                while (srs.next()) {
                    found = true;
                    int res_id = srs.getInt("id");
                    int layerId = StringUtils.getLayerId(String.valueOf(res_id));
                    String layerName = StringUtils.getLayerName(String.valueOf(res_id));
                    // LINE_NUMBER is read as a float, so a stored 12 becomes the text "12.0".
                    String lineNumber = String.valueOf(srs.getFloat("LINE_NUMBER"));
                    String title = srs.getString("TITLE");
                    BusLineLayer ln = new BusLineLayer(
                            layerId, null, srs.getGeometry("GEOMETRY"), "", "", "bus", "", lineNumber, layerName
                    );
                    showBus(lineNumber, title, ln);
                }

                if (!found) {
                    closeSheet();
                }
            } catch (SQLException e) {
            // A query error closes the sheet, the same outcome as finding no row.
            e.printStackTrace();
            closeSheet();
        } finally {
            ServiceFactory.closeQuietly(rs, pstmt, conn);
        }
    }

    private void showBus(final String lineNumber, final String title, final BusLineLayer busLineLayer) {
        // The sheet only fills itself under the main activity, because the button below goes
        // through its float map fragment.
        if(isNotMainActivityHost()) {
            closeSheet();
            return;
        }

        if (lineNumber == null || title == null) {
            closeSheet();
            return;
        }

        setH1("کد اتوبوس: " + busId, R.color.text, R.color.white);
        setH2(title, R.color.theme_color, R.color.white);
        if (!accessibility) {
            setIcon(getResources().getDrawable(R.drawable.ic_bus_live), null, 1f);
        } else {
            setIcon(getResources().getDrawable(R.drawable.ic_bus_live_for_disabled), null, 1f);
        }

        hideLoading();

        unlockMap();

        // The runnable captures this row's layer, so a later press shows exactly that line.
        addHeaderAction("نمایش خط", R.drawable.ic_bus_line_32dp, new Runnable() {
            @Override
            public void run() {
                getFloatMapFragment().showMarker(busLineLayer);
            }
        });


    }


    public int getBusId() {
        return busId;
    }

    /**
     * Reuses the open sheet for another bus. The fields are replaced before resetViews so the
     * reload uses the new values, and old content is cleared before loadBusLine adds headers and
     * actions again.
     */
    public void updateBus(int mBusId, long mLineId, boolean is_accessibility, MapPos startPoint) {
        this.busId = mBusId;
        this.lineId = mLineId;
        this.accessibility = is_accessibility;
        this.position = startPoint;
        resetViews();
        loadBusLine(mLineId);
    }


    @Override
    public void onSheetStateChanged(int state) {
        super.onSheetStateChanged(state);
        // Keeps the current zoom and moves to the position from the arguments or the last
        // updateBus call.
        if (state == 0) {
            ((MainActivity2) getActivity()).getMapView().animateTo(position, ((MainActivity2) getActivity()).getMapView().getZoom(), 0.5f);
        }
    }

    @Override
    public void resetActivityFlag() {
        if (isMainActivityHost()) {
            getFloatMapFragment().clearSelection();
        }

        super.resetActivityFlag();
    }

}
