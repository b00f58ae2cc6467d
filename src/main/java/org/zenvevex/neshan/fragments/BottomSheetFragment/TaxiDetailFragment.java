/*
 * Shows a taxi line in the bottom sheet from a local spatial database. TaxiLoadTask reads the row
 * by id off the main thread, then openMetroTimings fills the headers and starts NearbyTaxiTask.
 * That task looks for another row of the same line, draws it as a marker and adds a header action
 * to show it. taxi holds the current selection: sendPeekIndex swaps it, and a load whose id no
 * longer matches is discarded.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.os.AsyncTask;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.MapBottomSheetFragment;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.markers.MapMarker;
import org.zenvevex.neshan.model.common.RouteSegment;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.util.StringUtils;

public class TaxiDetailFragment extends MapBottomSheetFragment {
	/**
	 * Current selection; holds only an id until TaxiLoadTask replaces it with the loaded row.
	 */
	RouteSegment taxi;

	@Override protected void initContent() {
		super.initContent();
		taxi = new RouteSegment();
		taxi.id = getArguments().getInt("tid");
		new TaxiLoadTask(taxi.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void openMetroTimings() {
		if(isNotMainActivityHost()){
			closeSheet();
			return;
		}
		// A row that was not found leaves taxi with only an id, so start and end are empty and the
		// sheet closes here.
		if(taxi == null || !StringUtils.isNotEmpty(taxi.start) || !StringUtils.isNotEmpty(taxi.end)) {
			closeSheet();
			return;
		}
		// tripId is a float, so a value of 12.0 is shown as 12.
		setH1("خط " + String.valueOf(taxi.tripId).replace(".0",""), R.color.theme_color, R.color.white);
		setH2(taxi.start + " - " + taxi.end, R.color.text, R.color.white);
		// Spaces the course's dashes for display.
		setH3(taxi.course.replace("-", " - "), R.color.deep_gray, R.color.white);
		setIcon(getResources().getDrawable(R.drawable.ic_taxi), null, 1.0F);
		new NearbyTaxiTask(taxi.id, taxi.tripId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public int openMetroPrices() {
		return taxi.id;
	}
	
	public void sendPeekIndex(int index) {
		resetViews();
		taxi = new RouteSegment();
		taxi.id = index;
		new TaxiLoadTask(taxi.id).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Markers from NearbyTaxiTask are removed when the main host is present.
	 */
	@Override public void resetActivityFlag() {
		super.resetActivityFlag();
		if(isMainActivityHost())
			getFloatMapFragment().clearMarkers();
	}
	private class NearbyTaxiTask extends AsyncTask<Void, Void, Boolean> {
		private float line;
		private int taxiId, otherTaxiId;
		private Geometry geometry;
		
		/**
		 * Looks for another row of the same line: tid equals line and id differs from taxiId; only
		 * the first match is kept.
		 */
		protected Boolean queryNearby(Void... args) {
			boolean foundPoints = false;
			try (Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(getActivity()));
				 PreparedStatement stmt = connection.prepareStatement("SELECT * FROM TAXI WHERE tid = ? and id != ?")) {
				// The line is bound as a float because tripId is one.
				stmt.setFloat(1, line);
				stmt.setInt(2, taxiId);
				try (SpatialResultSet rs = stmt.executeQuery().unwrap(SpatialResultSet.class)) {
					if(rs.next()) {
						otherTaxiId = rs.getInt("id");
						geometry = rs.getGeometry("geometry");
						foundPoints = true;
					}
				}
			} catch(SQLException e) {
				e.printStackTrace();
			}
			return foundPoints;
		}
		
		protected void showNearbyResult(Boolean result) {
			super.onPostExecute(result);
			// Skips drawing if the host or the float map is gone, and in that case unlockMap is
			// not called either.
			if(!isMainActivityHost() || getFloatMapFragment() == null)
				return;
			if(result && geometry != null) {
				final MapMarker marker = new MapMarker(otherTaxiId, geometry, "", "", "taxi", "TAXI");
				// The header action shows the other row's marker on the main map.
				addHeaderAction("مسیر برگشت", R.drawable.ic_supplement_line_white_24dp, new Runnable() {
					@Override public void run() {
						if(isMainActivityHost())
							((MainActivity2) getActivity()).getMapFragment().showMarker(marker);
					}
				});
				marker.addTo(getFloatMapFragment().getMarkerLayer());
			}
			// Unlocks the map whether or not a matching row was found.
			unlockMap();
		}
		
		public NearbyTaxiTask(int id, float line) {
			this.taxiId = id;
			this.line = line;
		}
		
		@Override protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override protected Boolean doInBackground(Void... params) {
			return queryNearby(params);
		}
		
		@Override protected void onPostExecute(Boolean result) {
			showNearbyResult(result);
		}
	}
	
	private class TaxiLoadTask extends AsyncTask<Void, Void, Void> {
		private int id;
		private RouteSegment loaded;
		
		/**
		 * Leaves loaded null when no row has the id or the query fails.
		 */
		protected Void queryTaxi(Void... args) {
			try (Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(getActivity()));
				 PreparedStatement stmt = connection.prepareStatement("SELECT * FROM TAXI WHERE id = ?")) {
				stmt.setInt(1, id);
				try (SpatialResultSet rs = stmt.executeQuery().unwrap(SpatialResultSet.class)) {
					if(rs.next()) loaded = new RouteSegment(rs);
				}
			} catch(SQLException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		protected void onTaxiLoaded(Void result) {
			super.onPostExecute(result);
			// A sendPeekIndex call made while this task ran changes taxi.id, so this stale result
			// is dropped.
			if(taxi == null || taxi.id != id)
				return;
			// Without a loaded row, taxi keeps only its id and openMetroTimings closes the sheet.
			if(loaded != null)
				taxi = loaded;
			hideLoading();
			openMetroTimings();
		}
		
		public TaxiLoadTask(int id) {
			super();
			this.id = id;
		}
		
		@Override protected void onPreExecute() {
			super.onPreExecute();
			// Loading shows before the query and is hidden only when a current, matching result
			// arrives.
			showLoading();
		}
		
		@Override protected Void doInBackground(Void... params) {
			return queryTaxi(params);
		}
		
		@Override protected void onPostExecute(Void result) {
			onTaxiLoaded(result);
		}
	}
	
}
