/*
 * Shows a metro line and its stations in a map bottom sheet. A LineLoadTask reads the line's
 * METRO_LINES row on a worker thread into lineInfo, then on the main thread fills the header and
 * starts a StationsLoadTask. That task publishes each METRO_STATIONS row in station_order, appends
 * it to lineInfo.stations on the main thread, and at the end adds one view per station and unlocks
 * the map. loadLine runs the same chain for another line after clearing the views.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.MapBottomSheetFragment;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.model.common.BusRoute;
import org.zenvevex.neshan.model.common.MetroStation;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.util.DimenUtils;
import org.zenvevex.neshan.util.FontManager;
import org.zenvevex.neshan.util.StringUtils;

public class MetroLineDetailFragment extends MapBottomSheetFragment {
	private BusRoute lineInfo;

	@Override
	protected void initContent() {
		super.initContent();
		// Needs an int "lineNumber" argument; getInt yields 0 when the key is absent.
		new LineLoadTask(getArguments().getInt("lineNumber")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void openMetroTimings() {
		// Closes the sheet instead of filling it when the host is not the expected activity, when
		// lineInfo is null (no row found on first load) or when origin or destination is empty.
		if (isNotMainActivityHost()) {
			closeSheet();
			return;
		}
		if (lineInfo == null || !StringUtils.isNotEmpty(lineInfo.origin) ||
				!StringUtils.isNotEmpty(lineInfo.destination)) {
			closeSheet();
			return;
		}
		setH1(lineInfo.title, R.color.theme_color, R.color.white);
		setH2(lineInfo.origin + " - " + lineInfo.destination, R.color.text, R.color.white);
		setIcon(getResources().getDrawable(R.drawable.ic_metro), null, 1f);
		// Stations start loading only after the header is filled, so they are appended to a
		// lineInfo that is already set.
		new StationsLoadTask(lineInfo.lineNumber).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class LineLoadTask extends AsyncTask<Void, Void, Void> {
		private int lineNumber;

		public LineLoadTask(int lineNumber) {
			this.lineNumber = lineNumber;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			return queryLine(voids);
		}

		protected Void queryLine(Void... voids) {
			try {
				// Runs on a worker thread; lineInfo is written here and read in onPostExecute,
				// which AsyncTask runs on the main thread after this returns.
				Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(getActivity()));
				PreparedStatement prepared = connection.prepareStatement("SELECT * FROM METRO_LINES WHERE LINENUMBER = ?");
				prepared.setInt(1, lineNumber);
				SpatialResultSet rs = prepared.executeQuery().unwrap(SpatialResultSet.class);
				// Only the first matching row is used, and with no match lineInfo keeps its
				// previous value; on SQLException the trace is printed and onPostExecute still
				// runs.
				if (rs.next())
					lineInfo = new BusRoute(rs);
				rs.close();
				prepared.close();
				connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			onLineLoaded(aVoid);
		}

		protected void onLineLoaded(Void aVoid) {
			hideLoading();
			openMetroTimings();
		}
	}

	private class StationsLoadTask extends AsyncTask<Void, MetroStation, Void> {
		private int lineNumber;

		public StationsLoadTask(int lineNumber) {
			this.lineNumber = lineNumber;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			return queryStations(voids);
		}

		protected Void queryStations(Void... voids) {
			try {
				Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(getActivity()));
				PreparedStatement prepared = connection.prepareStatement("SELECT * FROM METRO_STATIONS WHERE LINENUMBER = ? " +
						"ORDER BY station_order ASC");
				prepared.setInt(1, lineNumber);
				SpatialResultSet rs = prepared.executeQuery().unwrap(SpatialResultSet.class);
				// Each row goes through publishProgress, so it is appended on the main thread
				// while the query continues, in ascending station_order.
				while (rs.next())
					publishProgress(new MetroStation(rs));
				rs.close();
				prepared.close();
				connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			renderStations(aVoid);
		}

		@Override
		protected void onProgressUpdate(MetroStation... values) {
			super.onProgressUpdate(values);
			addStation(values);
		}

		protected void addStation(MetroStation... values) {
			// Null entries are skipped.
			if (values[0] != null)
				lineInfo.stations.add(values[0]);
		}

		protected void renderStations(Void v) {
			// Example: with four stations, index 0 is marked first and index 3 last, which sets
			// the top and bottom padding of their icon column.
			int stationsCount = lineInfo.stations.size();
			for (int i = 0; i < stationsCount; i++)
				addCustomView(createStationView(lineInfo.stations.get(i), i == 0, i == stationsCount-1, lineInfo.color));
			unlockMap();
		}
	}

	private View createStationView(final MetroStation station, boolean first, boolean last, String color) {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.bsl_metro_station_item, null);
		RelativeLayout vIcon = (RelativeLayout) view.findViewById(R.id.vIcon);

		// With a single station both flags are true and the second setPadding replaces the first,
		// leaving only the bottom padding.
		if (first)
			vIcon.setPadding(0, DimenUtils.dpToPx(getContext(), 36), 0, 0);
		if (last)
			vIcon.setPadding(0, 0, 0, DimenUtils.dpToPx(getContext(), 36));

		TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle),
				tvSubtitle = (TextView) view.findViewById(R.id.tvSubTitle);
		View vLineColor = view.findViewById(R.id.vLineColor);

		// color comes from the line row and must be a form Color.parseColor accepts, such as
		// "#RRGGBB", or it throws.
		vLineColor.setBackgroundColor(Color.parseColor(color));

		tvTitle.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
		tvSubtitle.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());

		tvTitle.setText(station.title);
		// The English subtitle is made visible only when it is non-empty.
		if (StringUtils.isNotEmpty(station.titleEn)) {
			tvSubtitle.setVisibility(View.VISIBLE);
			tvSubtitle.setText(station.titleEn);
		}

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity2)getActivity()).showMetroStationDetail(station.id);
			}
		});
		return view;
	}

	/**
	 * Returns the loaded line's number; lineInfo must be set.
	 */
	public int openMetroPrices() {
		return lineInfo.lineNumber;
	}

	public void loadLine(int lineNumber) {
		resetViews();
		// A placeholder that holds only the number keeps lineInfo non-null while the new row
		// loads.
		lineInfo = new BusRoute();
		lineInfo.lineNumber = lineNumber;
		new LineLoadTask(lineInfo.lineNumber).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
