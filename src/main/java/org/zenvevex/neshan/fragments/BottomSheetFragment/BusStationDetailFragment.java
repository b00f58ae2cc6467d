/*
 * Shows one bus station in a map bottom sheet. The station id starts a background task, which
 * reads the station row and its lines from a spatial database and hands the result back on the UI
 * thread. showStation then fills the headers, the icon, one row per line and a routing action, or
 * it closes the sheet when the host or the data can't be used. Tapping a line row draws that
 * line's geometry as a map layer, and tapping a tag runs the tag's action. setStationId restarts
 * the load, and only the newest task's result is shown.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.MapBottomSheetFragment;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.markers.BusLineLayer;
import org.zenvevex.neshan.model.common.BusLine;
import org.zenvevex.neshan.model.common.BusStation;
import org.zenvevex.neshan.model.common.TagItem;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.util.DimenUtils;
import org.zenvevex.neshan.util.FontManager;
import org.talsario.core.MapPos;

public class BusStationDetailFragment extends MapBottomSheetFragment {

	/**
	 * Read from the "sid" argument and defaults to 0 when the argument is absent; each load task
	 * gets its own copy.
	 */
	private int stationId;
	private List<View> lineViews;
	/**
	 * The most recent load task; onPostExecute compares against it, so a task that has been
	 * replaced shows nothing.
	 */
	private BusStationLoadTask loadTask;

	@Override
	protected void initContent() {
		super.initContent();
		stationId = getArguments().getInt("sid", 0);

		lineViews = new ArrayList<>();
		showLoading();
		openMetroTimings();
	}

	private void openMetroTimings() {
		loadTask = new BusStationLoadTask(stationId);
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Runs on the UI thread from onPostExecute. A null station (SQL failure) or one without a
	 * title or position (no matching row) closes the sheet instead of showing partial data.
	 */
	private void showStation(final BusStation station) {
		if (isNotMainActivityHost()) {
			closeSheet();
			return;
		}
		if (station == null || station.title == null || station.position == null) {
			closeSheet();
			return;
		}

		// Saved so onSheetStateChanged can move the map back to the station later.
		extras.put("pos", station.position);

		setH1("ایستگاه " + station.title, R.color.theme_color, R.color.white);
		setH2("خطوط:", R.color.cyan, R.color.white);

		// selected holds the is_accessibility column, so it chooses between the accessible and the
		// plain bus icon.
		if (station.selected) {
			setIcon(getResources().getDrawable(R.drawable.ic_bus_for_disabled), null, 1);
		} else {
			setIcon(getResources().getDrawable(R.drawable.ic_bus), null, 1);
		}

		// Every line row gets a fixed height of 64 dp, converted to pixels once before the loop.
		int padding = DimenUtils.dpToPx(getContext(), 64);

		String previewLines = "";
		for (int i = 0; i < station.lines.size(); i++) {
			View view = createLineView(station.lines.get(i));
			lineViews.add(view);
			addCustomViewWithParams(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding));
			previewLines += station.lines.get(i).lineNumber;
			if (i < station.lines.size() - 1) {
				previewLines += " - ";
			}
		}

		setSubH2(previewLines, R.color.dark_gray, R.color.white);

		// Loading is hidden and the peek recomputed only after all rows are added.
		hideLoading();
		addPeek(200);
		reloadPeekSize();

		// Routing uses the station as its destination, and the cast relies on the MainActivity2
		// host checked when the sheet was filled.
		addHeaderAction("مسیریابی", R.drawable.ic_directions_white_18dp, new Runnable() {
			@Override
			public void run() {
				((MainActivity2) getActivity()).openRouting(null, null, station.position, station.title, false, true,
						true);
			}
		});
	}

	/**
	 * Inflates one row and stores its BusLine as the view tag. It binds the number, the title and
	 * up to six tags, and a tap adds the line's geometry as a new map layer.
	 */
	private View createLineView(final BusLine line) {
		View vg = LayoutInflater.from(getContext()).inflate(R.layout.bsl_bus_line_item, null);

		vg.setTag(line);

		FontManager.applyFontToViews(getContext(), (ViewGroup) vg);

		ImageView iconView = (ImageView) vg.findViewById(R.id.ivIcon);
		TextView titleView = (TextView) vg.findViewById(R.id.tvTitle);
		TextView detailView = (TextView) vg.findViewById(R.id.tvDetail);
		TextView tagView1 = (TextView) vg.findViewById(R.id.tvTag1);
		TextView tagView2 = (TextView) vg.findViewById(R.id.tvTag2);
		TextView tagView3 = (TextView) vg.findViewById(R.id.tvTag3);
		TextView tagView4 = (TextView) vg.findViewById(R.id.tvTag4);
		TextView tagView5 = (TextView) vg.findViewById(R.id.tvTag5);
		TextView tagView6 = (TextView) vg.findViewById(R.id.tvTag6);
		iconView.setColorFilter(getResources().getColor(R.color.cyan), PorterDuff.Mode.SRC_ATOP);

		// Only the first six tags are shown, each in a fixed slot chosen by its index. Null
		// entries leave their slot unbound, so tags [a, null, b] fill slots 1 and 3.
		if (line.tags.size() > 0) {
			for (int i = 0; i < Math.min(line.tags.size(), 6); i++) {
				if (line.tags.get(i) != null) {
					switch (i) {
						case 0:
							bindTag(tagView1, line.tags.get(i));
							break;
						case 1:
							bindTag(tagView2, line.tags.get(i));
							break;
						case 2:
							bindTag(tagView3, line.tags.get(i));
							break;
						case 3:
							bindTag(tagView4, line.tags.get(i));
							break;
						case 4:
							bindTag(tagView5, line.tags.get(i));
							break;
						case 5:
							bindTag(tagView6, line.tags.get(i));
							break;
						default:
							break;
					}
				}
			}
		}

		titleView.setText("خط " + line.lineNumber);
		detailView.setText(line.title);

		vg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BusLineLayer thisLayer;
				// Each tap draws the line again over the lines already shown.
				thisLayer = new BusLineLayer((int) line.id, null, line.geometry, "", "", "bus", "", line.lineNumber);
				((MainActivity2) getActivity()).getMapFragment().addLayer(thisLayer);
			}
		});

		return vg;
	}

	/**
	 * Makes the slot visible and tints a mutated background, so other views sharing that drawable
	 * keep their color. A tap posts the tag's action to a Handler, so it runs after the click
	 * returns.
	 */
	private void bindTag(TextView view, final TagItem tag) {
		view.setVisibility(View.VISIBLE);
		view.setText(tag.title);
		view.getBackground().mutate().setColorFilter(getResources().getColor(tag.colorRes), PorterDuff.Mode.SRC_ATOP);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tag.action != null) {
					new Handler().post(tag.action);
				}
			}
		});
	}

	public int getStationId() {
		return stationId;
	}

	/**
	 * Clears the sheet and then starts a new load. The new task replaces loadTask, so an earlier
	 * task still running is ignored when it finishes.
	 */
	public void setStationId(int stationId) {
		resetViews();
		this.stationId = stationId;
		showLoading();
		openMetroTimings();
	}

	@Override
	public void resetActivityFlag() {
		super.resetActivityFlag();
		if (isMainActivityHost()) {
			getFloatMapFragment().clearSelection();
		}
	}

	@Override
	public void onSheetStateChanged(int newState) {
		super.onSheetStateChanged(newState);
		// State 0 moves the map to the saved position at the current zoom. State 1 centers it
		// above the sheet with an offset of peekSize - 56 dp.
		if (newState == 0) {
			if (extras.get("pos") != null)
				((MainActivity2) getActivity()).getMapView()
						.moveToPosition((MapPos) extras.get("pos"), ((MainActivity2) getActivity()).getMapView().getZoom(), .5f);
		} else if (newState == 1 && extras.get("pos") != null) {
			centerMapAboveSheet((MapPos) extras.get("pos"), DimenUtils.dpToPx(getContext(), peekSize - 56), true);
		}
	}

	/**
	 * Queries with its own copy of the id, so a later setStationId can't change what this task
	 * loads.
	 */
	private class BusStationLoadTask extends AsyncTask<Void, Void, BusStation> {

		private int stationId;

		BusStationLoadTask(int stationId) {
			this.stationId = stationId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected BusStation doInBackground(Void... args) {
			Connection conn;
			SpatialResultSet rs;
			BusStation thisStation;
			PreparedStatement pst;

			try {
				// The wrapped connection lets result sets be unwrapped as spatial ones, which read
				// geometry columns.
				conn = SFSUtilities.wrapConnection(ServiceFactory.getConnection(getActivity()));

				pst = conn.prepareStatement("SELECT * FROM BUS_STATIONS WHERE id = ?");
				pst.setInt(1, stationId);
				rs = pst.executeQuery().unwrap(SpatialResultSet.class);

				thisStation = new BusStation();
				thisStation.id = stationId;

				// When no row matches, title and position stay null, which makes showStation close
				// the sheet.
				if (rs.next()) {
					Geometry geom = rs.getGeometry("geometry");
					// The map position takes the x and y of the stored geometry's first
					// coordinate.
					thisStation.position = new MapPos(geom.getCoordinate().x, geom.getCoordinate().y);
					thisStation.title = rs.getString("TITLE");
					thisStation.selected = rs.getBoolean("is_accessibility");

					// Closed here because rs and pst are reassigned to the lines query below.
					rs.close();
					pst.close();

					// Reads the station's lines through the STATION_LINE join table.
					pst = conn.prepareStatement(
							"SELECT BUS_LINES.* FROM BUS_LINES JOIN STATION_LINE ON BUS_LINES.ID = STATION_LINE.LINE_ID WHERE STATION_LINE.STATION_ID = ?");
					pst.setInt(1, stationId);

					rs = pst.executeQuery().unwrap(SpatialResultSet.class);

					while (rs.next()) {
						thisStation.lines.add(new BusLine(rs));
					}
				}

				// Closes the result set and statement held at this point: those of the lines query
				// when the station exists, otherwise those of the station query.
				rs.close();
				pst.close();
				conn.close();

				return thisStation;
			} catch (SQLException e) {
				// After a SQL failure the task returns null below, which closes the sheet.
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(BusStation station) {
			super.onPostExecute(station);
			// Drops the results of a task that setStationId has since replaced.
			if (loadTask != this) {
				return;
			}
			showStation(station);
		}
	}
}
