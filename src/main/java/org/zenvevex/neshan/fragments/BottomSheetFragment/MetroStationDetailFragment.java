/*
 * Shows one metro station in a map bottom sheet. sendPeekIndex loads the station row by id on the
 * calling thread, then applyThemeColors fills the header, actions, extras, tag labels and peek
 * size, and openMetroTimings joins the station with its line to build the MetroLineLayer shown by
 * the header's line action. That layer is built after the action is registered, but the action
 * reads stationInfo only when tapped. Later sheet state changes move the map to keep the station
 * in view.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.json.JSONArray;
import org.json.JSONException;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.MapBottomSheetFragment;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.markers.MetroLineLayer;
import org.zenvevex.neshan.model.common.MetroStation;
import org.zenvevex.neshan.model.common.schedule.StopName;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.util.DimenUtils;
import org.zenvevex.neshan.util.StringUtils;
import org.zenvevex.neshan.widget.LabelLayout;

public class MetroStationDetailFragment extends MapBottomSheetFragment {
	private MetroStation station;
	private MetroLineLayer stationInfo;
	private boolean autoCenter = true, labelMeasured = false;

	@Override
	protected void initContent() {
		super.initContent();
		// Needs an int "stationId" argument.
		sendPeekIndex(getArguments().getInt("stationId"));
	}

	private void sendPeekIndex(int stationId) {
		// Runs the queries synchronously on whichever thread calls it.
		try {
			Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(getActivity()));
			PreparedStatement prepared = connection.prepareStatement("SELECT * FROM METRO_STATIONS WHERE ID = ?");
			prepared.setInt(1, stationId);
			SpatialResultSet rs = prepared.executeQuery().unwrap(SpatialResultSet.class);
			// Reads every matching row and keeps the last; with no row, station keeps its earlier
			// value.
			while (rs.next())
				station = new MetroStation(rs);
			rs.close();
			prepared.close();
			connection.close();
			// The header is filled before the line layer is loaded; an SQLException in the station
			// query skips both.
			applyThemeColors();
			openMetroTimings();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void openMetroTimings() {
		if (station == null)
			return;
		try {
			Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(getActivity()));
			// ?1 and ?2 are numbered parameters bound by setInt(1) and setInt(2). The join yields
			// the row of the selected station on its line.
			PreparedStatement prepared = connection.prepareStatement("SELECT ML.LINENUMBER, ML.ORIGIN, ML.DESTINATION, Ml.GEOMETRY as line, ml.COLOR, ml.TITLE, MS.TITLE as station, Ms.GEOMETRY as point FROM METRO_STATIONS ms JOIN METRO_LINES ml on (ms.LINENUMBER = ml.LINENUMBER) WHERE ML.LINENUMBER = ?1 AND MS.ID = ?2");
			prepared.setInt(1, station.lineNumber);
			prepared.setInt(2, station.id);
			SpatialResultSet rs = prepared.executeQuery().unwrap(SpatialResultSet.class);
			// Only the first joined row is read; it holds the selected station's name and point.
			if (rs.next()) {
				int lineNumber = rs.getInt("LINENUMBER");
				String lineName = String.format(Locale.US, "%s %s-%s", rs.getString("title"), rs.getString("origin"), rs.getString("DESTINATION"));
				String stationName = "ایستگاه " + rs.getString("station");
				Geometry position = rs.getGeometry("point");
				Geometry geometry = rs.getGeometry("line");
				int color = Color.parseColor(rs.getString("color"));
				stationInfo = new MetroLineLayer(lineNumber, position, geometry, lineName, stationName, "metro", "METRO", color);
			}
			rs.close();
			prepared.close();
			connection.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void applyThemeColors() {
		if (isNotMainActivityHost()) {
			closeSheet();
			return;
		}
		// Closes the sheet for a missing station or one lacking a title or position.
		if (station == null || station.title == null || station.position == null) {
			closeSheet();
			return;
		}
		getIconView().clearColorFilter();
		setH1(station.title, R.color.theme_color, R.color.white);
		setH2(station.titleEn, R.color.text, R.color.white);
		setH3("خط: " + station.lineNumber, R.color.text, R.color.white);
		setIcon(getResources().getDrawable(R.drawable.ic_metro), null, 1f);
		List actionList = new ArrayList<>();
		// Timing and price actions are offered only when their text is non-empty, and that text
		// goes into extras under timeList and priceList for those actions.
		if (StringUtils.isNotEmpty(station.timing)) {
			actionList.add(actions.get("metro_timing"));
			extras.put("timeList", station.timing);
		}
		if (StringUtils.isNotEmpty(station.price)) {
			actionList.add(actions.get("metro_price"));
			extras.put("priceList", station.price);
		}
		// With at least one action, the host gets the current peekSize and is asked to show its
		// helper; otherwise the map is centred on the station above the sheet with 56 and 17.5f.
		if (actionList.size() > 0) {
			setActions(actionList);
			Intent intent = new Intent("ADD_PEEK_INDEX");
			intent.putExtra("peek", peekSize);
			((MainActivity2) getActivity()).handleIntent(intent);
			((MainActivity2) getActivity()).handleIntent(new Intent("SHOW_HELPER"));
		}
		else
			centerMapAboveSheet(station.position, 56, 17.5f, true);
		extras.put("pos", station.position);
		extras.put("title", station.title);
		// tag holds a JSON array of stop names; a parse failure is printed and the sheet goes on
		// without the tag view.
		if (StringUtils.isNotEmpty(station.tag)) {
			try {
				View tagView = createTagView(station.tag);
				if (tagView != null)
					addCustomView(tagView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		hideLoading();
		reloadPeekSize();
		// The line action uses the smaller icon when other actions are present.
		addHeaderAction("نمایش خط", actionList.size() > 0 ? R.drawable.ic_metro_white_18dp : R.drawable.ic_metro_white_24dp, new Runnable() {
			@Override
			public void run() {
				((MainActivity2) getActivity()).getMapFragment().showMarker(stationInfo);
			}
		});
	}

	private View createTagView(String tag) throws JSONException {
		List<StopName> stopNames = StopName.fromJsonArray(new JSONArray(tag));
		// Returns null for an empty array, so no empty label area is added.
		if (stopNames.size() > 0) {
			View viewportView = LayoutInflater.from(getContext()).inflate(R.layout.bsl_tag_viewer, null);
			LabelLayout llMain = (LabelLayout) viewportView.findViewById(R.id.llMain);
			llMain.setAdapter(new LabelLayout.Adapter(getContext(), stopNames));
			llMain.setOnMeasureFinishListener(new LabelLayout.OnMeasureFinishListener() {
				@Override
				public void onMeasureFinished(LabelLayout view) {
					// The listener may fire more than once; labelMeasured lets only the first
					// non-zero height grow the peek, converted from pixels to dp.
					if (labelMeasured || view.getMeasuredHeight() == 0) 
						return;
					labelMeasured = true;
					addPeek(DimenUtils.pxToDp(getContext(), view.getMeasuredHeight()));
					reloadPeekSize();
				}
			});
			return viewportView;
		}
		return null;
	}

	/**
	 * Returns the shown station's id; station must be loaded.
	 */
	public int openMetroPrices() {
		return station.id;
	}

	public void showStation(int stationId) {
		resetViews();
		// Reset so the next station's tag labels can add their own height to the peek.
		labelMeasured = false;
		sendPeekIndex(stationId);
	}

	@Override
	public void onSheetStateChanged(int newState) {
		super.onSheetStateChanged(newState);
		if (station == null || station.position == null)
			return;
		// State 0 pans to the station at the current zoom over 0.5; state 1 centres it above the
		// sheet using peekSize minus 56 dp, so a peekSize of 150 gives 94 dp, converted to pixels.
		if (newState == 0)
			((MainActivity2)getActivity()).getMapView().moveTo(station.position, ((MainActivity2)getActivity()).getMapView().getZoom(), 0.5f);
		else if (newState == 1)
			centerMapAboveSheet(station.position, DimenUtils.dpToPx(getContext(), peekSize-28-28), true);
	}

	@Override
	public void resetActivityFlag() {
		super.resetActivityFlag();
		// Clears the map selection only under a MainActivity2 host.
		if (isMainActivityHost())
			getFloatMapFragment().clearSelection();
	}
}
