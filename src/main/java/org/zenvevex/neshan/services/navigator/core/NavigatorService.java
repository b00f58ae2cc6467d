/*
 * Runs car navigation as a started Android service. It builds an ordered list of RouteSegment
 * objects from route JSON, which comes either in the start intent or from a network request, and
 * then uses GPS fixes to snap the position onto the current segment and advance along the list.
 * All UI output leaves as package-limited "navigatorBroadcast" intents tagged by an "action"
 * extra, and NavigatorDataSaverHandler keeps a copy of the same state. Leaving the route sends
 * checkOffRoute either to jump ahead to a later unpassed segment or to request a new route, whose
 * reply rebuilds everything through buildRoute. onCreate must run before onStartCommand, because
 * onStartCommand uses dataSaver and the zone lists that onCreate creates.
 */
package org.zenvevex.neshan.services.navigator.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.linearref.LengthIndexedLine;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.util.GeoUtils;
import org.zenvevex.neshan.util.PreferenceStore;
import org.zenvevex.neshan.util.RoundUtils;
import org.zenvevex.neshan.util.StringUtils;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.handler.NavigatorDataSaverHandler;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.model.Instruction;
import org.zenvevex.neshan.model.MarkerEntry;
import org.zenvevex.neshan.model.RouteSegment;
import org.zenvevex.neshan.odmatrix.ODMatrixClient;
import org.zenvevex.neshan.routing.cache.RouteDetails;
import org.zenvevex.neshan.routing.cache.RoutingUtils;
import org.zenvevex.neshan.speech.TextToSpeechService;
import org.zenvevex.neshan.tools.ScreenId;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.tools.net.ApiClient;
import org.talsario.core.MapPos;
import org.talsario.vectorelements.Line;

@SuppressLint("Registered")
public class NavigatorService extends Service {

	/**
	 * Selects which alternative in routeDetails.getRouteInstructions() is followed. It comes from
	 * the "index" extra and is forced back to 0 on every reroute.
	 */
	private int routeIndex = 0;
	private MapPos source;
	private MapPos destination;
	private String destinationTitle = "";
	/**
	 * Sum of the lengths of all segments kept by buildRoute. It is the base from which
	 * broadcastStatus subtracts passed and traveled distance.
	 */
	private double totalLength;
	private int totalTime;
	/**
	 * passedTime and passedDistance grow only in markLinePassed, which adds one finished segment
	 * at a time. Each segment is counted at most once because of its passed flag.
	 */
	private int passedTime;
	private double passedDistance;
	/**
	 * Length-indexed position on the current segment, written as a side effect of
	 * computeLineIndex. broadcastRemainingTime reads it to prorate the current segment's duration.
	 */
	private double currentIndex;
	private double traveledDistance;
	/**
	 * Segments in driving order. currentLineIndex points into this list, and MarkerEntry.index in
	 * speedCameras refers to positions in it.
	 */
	private ArrayList<RouteSegment> routeLines = new ArrayList<>();
	/**
	 * Queue of cameras, filled segment by segment in route order, so the head is always the
	 * nearest camera still ahead. checkSpeedCameras consumes it from the front.
	 */
	private LinkedList<MarkerEntry> speedCameras = new LinkedList<>();
	private int currentLineIndex = 0;

	private float bearing;
	private MapPos lastPos;
	private MapPos previousPos;
	private float speed;
	/**
	 * Speed in km/h, smoothed by averaging each new reading with the previous average (see
	 * updateSpeed).
	 */
	private int averageSpeed;
	/**
	 * Consecutive fixes that could not be snapped or pointed the wrong way. processLocation
	 * tolerates a few of these before it checks for an off-route condition.
	 */
	private int offRouteCount = 0;

	private NavigatorDataSaverHandler dataSaver;

	private GeometryFactory geometryFactory = new GeometryFactory();

	/**
	 * Time of the last reroute that isThrottled allowed. It spaces new route requests at least 5
	 * seconds apart.
	 */
	private long lastCheckTime = 0;

	/**
	 * OD sampling state. A point is sent when the segment changes or when the position along the
	 * segment has moved odInterval metres. The interval halves after 10 s without a sample (100 to
	 * 50 to 25, then stays) and doubles after each sample, up to 100.
	 */
	private long lastOdTime = System.currentTimeMillis();
	private int odInterval = 100;
	private double lastOdDistance = 0;
	/**
	 * Starts at -1 so that the first updateProgress always sends a sample.
	 */
	private int lastOdLine = -1;

	/**
	 * Parallel lists indexed by zone. zones and zoneNames are copied from the start intent.
	 * zonePolygons, zoneEnvelopes and zoneAlerted receive one entry per table from PolygonLoader.
	 * zonesLoaded keeps announceZones idle until every table has been handled.
	 */
	private boolean zonesLoaded = false;
	private List<String> zoneNames;
	private List<String> zones;
	private List<Boolean> zoneAlerted;
	private List<Polygon> zonePolygons;
	private List<Envelope> zoneEnvelopes;

	/**
	 * Loads one polygon per zone table on the thread pool. Each table publishes exactly one
	 * progress value, either a polygon or null, so the three result lists stay aligned by index
	 * with zones and zoneNames.
	 */
	private class PolygonLoader extends AsyncTask<Void, Polygon, Void> {
		private String[] zoneTables;

		public PolygonLoader(String[] zoneTables) {
			this.zoneTables = zoneTables;
		}

		@Override
		protected Void doInBackground(Void... params) {
			for (String zoneTable : zoneTables) {
				try {
					publishProgress(loadPolygon(zoneTable));
				} catch (SQLException e) {
					e.printStackTrace();
					publishProgress((Polygon) null);
				}
			}
			return null;
		}

		/**
		 * The table name is bound as a query parameter. The connection is wrapped by H2GIS so that
		 * geometries can be read from the result set. The try-with-resources blocks close the
		 * connection, statement and result set even when an early return happens.
		 */
		private Polygon loadPolygon(String tableName) throws SQLException {
			try (Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(getBaseContext()));
				 PreparedStatement statement = connection.prepareStatement("SELECT * from polygons join layers on(layers.id=polygons.layer_id) where `table`=?")) {
				statement.setString(1, tableName);
				try (ResultSet result = statement.executeQuery()) {
					SpatialResultSet resultSet = result.unwrap(SpatialResultSet.class);
					// Only the first row whose geometry is a Polygon is used. A table with none gives
					// null, for which addPolygon keeps an empty placeholder. An SQLException gives a
					// placeholder for just that table.
					while (resultSet.next()) {
						Geometry geometry = resultSet.getGeometry("GEOMETRY");
						if (geometry instanceof Polygon)
							return (Polygon) geometry;
					}
					return null;
				}
			}
		}

		@Override
		protected void onProgressUpdate(Polygon... values) {
			addPolygon(values);
		}

		/**
		 * A null value still adds entries, with an empty Envelope. In JTS an empty Envelope
		 * contains no coordinate, so announceZones never reaches the null polygon.
		 */
		protected void addPolygon(Polygon... values) {
			if (values[0] != null) {
				 Polygon polygon = values[0];
				NavigatorService.this.zonePolygons.add(polygon);
				NavigatorService.this.zoneAlerted.add(false);
				NavigatorService.this.zoneEnvelopes.add(polygon.getEnvelopeInternal());
			} else {
				NavigatorService.this.zonePolygons.add(null);
				NavigatorService.this.zoneAlerted.add(false);
				NavigatorService.this.zoneEnvelopes.add(new Envelope());
			}
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			onLoadComplete(aVoid);
		}

		/**
		 * Runs on the main thread after every onProgressUpdate has been delivered, so all per-zone
		 * entries already exist when zonesLoaded becomes true.
		 */
		protected void onLoadComplete(Void aVoid) {
			zonesLoaded = true;
		}
	}

	private NotificationManager notificationManager;
	private NotificationChannel notificationChannel;

	private LocationManager locationManager = null;
	/**
	 * A single GPS listener. onCreate registers it and onDestroy unregisters it through index 0.
	 */
	GpsListener[] locationListeners = new GpsListener[]{
			new GpsListener("gps")
	};

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Called first so that the service goes to the foreground before any route work or
		// failure.
		showForegroundNotification();
		if (intent != null) {
			try {
				// The destination is replaced only when both coordinates are present. Otherwise
				// the value from an earlier start is kept, which is null on a first start.
				if (intent.hasExtra("toX") && intent.hasExtra("toY")) {
					destination = new MapPos(intent.getExtras().getDouble("toX"), intent.getExtras().getDouble("toY"));
				}
				dataSaver.setDsc(destination);

				if (intent.hasExtra("to")) {
					destinationTitle = intent.getExtras().getString("to");
				}
				dataSaver.setDscTitle(destinationTitle);

				if (intent.hasExtra("index")) {
					routeIndex = intent.getExtras().getInt("index");
				}
				if (intent.hasExtra("fromX") && intent.hasExtra("fromY")) {
					// The source is taken only when no non-empty route JSON is supplied. With a
					// supplied route, the route's own first point becomes the position instead.
					if (!intent.hasExtra("route") || !StringUtils.isNotEmpty(intent.getExtras().getString("route"))) {
						source = new MapPos(intent.getExtras().getDouble("fromX"), intent.getExtras().getDouble("fromY"));
						dataSaver.setSrc(source);
					}
				}

				if (intent.hasExtra("route") && StringUtils.isNotEmpty(intent.getExtras().getString("route"))) {
					try {
						String rawDirection = intent.getExtras().getString("route");
						JSONObject jsonObject = new JSONObject(rawDirection);
						buildRoute(jsonObject, false);
					} catch (Exception e) {
						e.printStackTrace();
						// When route JSON was supplied, source was not set in this call. On a
						// first start this fallback therefore reaches fetchRoute with a null
						// source, and fetchRoute stops the service.
						fetchRoute(this.source, this.destination, -1);
					}
				} else {
					fetchRoute(this.source, this.destination, -1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The loader starts before the names are added. This is harmless because
			// onProgressUpdate runs later on this same main thread, after both addAll calls have
			// finished.
			String[] zoneTables = intent.getStringArrayExtra("zone");
			String[] zoneTitles = intent.getStringArrayExtra("zoneName");
			if (zoneTables != null && zoneTitles != null) {
				new PolygonLoader(zoneTables).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				Collections.addAll(this.zoneNames, zoneTitles);
				Collections.addAll(this.zones, zoneTables);
			}
		}
		// START_STICKY can restart the service with a null intent. In that case all of the setup
		// above is skipped.
		return START_STICKY;
	}

	/**
	 * Rebuilds all progress state from a route response. When isReroute is true it also persists
	 * the new route and broadcasts it. A response with no instructions goes to checkOffRoute with
	 * accuracy 0, where no segment can be closer than 0, so a new request is made unless
	 * throttled.
	 */
	private void buildRoute(JSONObject jsonObject, boolean isReroute) {
		RouteDetails routeDetails = RoutingUtils.parseRouteResponse(NavigatorService.this, jsonObject, RoutingUtils.RoutingType.ROUTING_TYPE_CAR);
		if (routeDetails != null && routeDetails.getRouteInstructions() != null && routeDetails.getRouteInstructions().size() > 0) {
			routeLines.clear();
			speedCameras.clear();
			currentLineIndex = 0;
			totalLength = 0.0;
			totalTime = 0;
			passedDistance = 0.0;
			passedTime = 0;
			traveledDistance = 0.0;
			currentIndex = 0.0;
			List<List<org.zenvevex.neshan.routing.instruction.RouteSegment>> routeItems = routeDetails.getRouteInstructions();
			// Only a reroute is saved and broadcast, because a route from the start intent already
			// belongs to the caller.
			if (isReroute) {
				routeIndex = 0;
				dataSaver.setIndex(routeIndex);
				dataSaver.setRoute(jsonObject.toString());
				dataSaver.setTime(Calendar.getInstance().getTimeInMillis());
				final Intent intent = new Intent("navigatorBroadcast");
				intent.putExtra("action", "reroute");
				intent.putExtra("route", jsonObject.toString());
				sendAppBroadcast(intent);
			}
			// Segment ids are the step's position in routeItems; camera indices use the position in
			// routeLines. Steps with no line, or with fewer than two points, are skipped.
			for (int i = 0; i < routeItems.get(routeIndex).size(); i++) {
				if (routeItems.get(routeIndex).get(i).getLine() == null)
					continue;
				Line routeLine = routeItems.get(routeIndex).get(i).getLine();
				if (routeLine.getPoses().size() > 1L) {
					RouteSegment lineString = new RouteSegment(
							i,
							routeLine,
							routeDetails.getRouteInstructions().get(routeIndex),
							destinationTitle);
					// Speech for every instruction is prepared ahead of time so that it is ready
					// when announceTurn speaks it.
					for (Instruction x : lineString.getInstructions())
						TextToSpeechService.cacheSpeech(NavigatorService.this, x.getMessage());
					// If sorting throws, the segment's cameras keep their original order.
					try {
						lineString.sortSpeedCamerasByDistance();
					} catch (Exception e) {
						e.printStackTrace();
					}
					for (MapPos cc : lineString.getSpeedCameras()) {
						// routeLines.size() before the add below equals the index this segment is
						// about to get.
						speedCameras.add(new MarkerEntry(routeLines.size(), cc, null));
					}

					routeLines.add(lineString);
					totalLength += lineString.getLineString().getLength();
					totalTime += lineString.getTravelDuration();
				}
			}
			if (routeLines != null && routeLines.size() > 0) {
				final RouteSegment routeSegment = routeLines.get(0);
				if (routeSegment != null) {
					dataSaver.setPos(routeSegment.getFirstPoint());
					dataSaver.setMarkerDegree(routeSegment.getFirstDegree());
					this.bearing = routeSegment.getFirstDegree();
					// Shows the icon of the following segment, or the end icon when the route has
					// a single segment.
					broadcastIcon(currentLineIndex + 1 < routeLines.size() ? routeLines.get(currentLineIndex + 1).getIconResId() : R.drawable.ic_end_new);
					offRouteCount = 0;
					if (routeSegment.getInstructions() != null) {
						broadcastStatus(routeSegment, routeSegment.getLineDistance());
						double lineDist = routeSegment.getLineString().getLength();
						// A first segment longer than 150 m gets an immediate check of its
						// instructions against its full length.
						if (lineDist > 150) {
							announceTurn(lineDist, routeSegment);
						}
					}
				}
			}
		} else {
			checkOffRoute(source, 0, -1);
		}
	}

	// STATUS
	private void broadcastStatus(RouteSegment routeSegment, final double distance) {

		// Broadcast Speed
		Intent intent = new Intent("navigatorBroadcast");
		intent.putExtra("action", "maxSpeed");
		intent.putExtra("speed", routeSegment.getWayType().getSpeedLimit());
		sendAppBroadcast(intent);

		// Broadcast Remaining Distance
		intent = new Intent("navigatorBroadcast");
		intent.putExtra("action", "remainingDistance");
		double remaining = RoundUtils.roundTo((totalLength - (passedDistance + traveledDistance)) / 1000, 1);

		intent.putExtra("distance", remaining >= 0 ? remaining : 0);
		sendAppBroadcast(intent);

		// Broadcast Next Distance
		intent = new Intent("navigatorBroadcast");
		intent.putExtra("action", "distance");
		intent.putExtra("distance", roundDistance(distance));
		sendAppBroadcast(intent);

		intent = new Intent("navigatorBroadcast");
		intent.putExtra("action", "location");
		intent.putExtra("location", routeSegment.getLineName());
		sendAppBroadcast(intent);

		broadcastRemainingTime(routeSegment);

		dataSaver.setCurrentLineNumber(currentLineIndex);

		// Broadcast Next Turn
		intent = new Intent("navigatorBroadcast");
		intent.putExtra("action", "nextLocation");
		String nextText;
		if (currentLineIndex + 1 < routeLines.size()) {
			nextText = findNextLocationName();
		} else {
			nextText = "\u0645\u0642\u0635\u062f";
		}
		intent.putExtra("location", nextText);
		dataSaver.setNextLocation(nextText);
		sendAppBroadcast(intent);
	}

	/**
	 * Walks forward from the segment after the current one and returns the first non-empty segment
	 * name. The last segment is never read. Example: with 4 segments and currentLineIndex 1, only
	 * index 2 is checked, and reaching index 3 returns the same fixed text used in
	 * broadcastStatus.
	 */
	private String findNextLocationName() {
		int nextLoopIndex = currentLineIndex + 1;
		do {
			if (nextLoopIndex >= routeLines.size() - 1)
				return "\u0645\u0642\u0635\u062f";
			if (StringUtils.isNotEmpty(routeLines.get(nextLoopIndex).getLineName()))
				return routeLines.get(nextLoopIndex).getLineName();
			nextLoopIndex++;
		} while (true);
	}

	/**
	 * Remaining time is totalTime minus passed segments minus the prorated share of the current
	 * segment, in the units of getTravelDuration, clamped at 0. Example: duration 60, length 400
	 * and currentIndex 100 give 15 used; with totalTime 600 and passedTime 200 the result is 385.
	 */
	private void broadcastRemainingTime(RouteSegment routeSegment) {
		long currentTimeMillis = System.currentTimeMillis();
		long travelDurationUntil = (long) (currentIndex * routeSegment.getTravelDuration() / routeSegment.getLineDistance());
		long remaining = totalTime - (passedTime + travelDurationUntil);
		Intent intent = new Intent("navigatorBroadcast");
		intent.putExtra("action", "remainingTime");
		if (remaining < 0)
			remaining = 0;
		intent.putExtra("time", remaining);
		sendAppBroadcast(intent);
	}

	/**
	 * distance is the remaining distance to the segment end. Instructions whose distance exceeds
	 * distance + 30 are already behind and are discarded. An instruction within 30 of distance is
	 * shown, spoken and removed. Example: at 210 with a queue of 500 then 220, 500 is dropped and
	 * 220 fires; a head of 180 waits, since |210 - 180| is not below 30.
	 */
	private void announceTurn(double distance, RouteSegment routeLine) {

		Instruction routeInstruction = routeLine.getInstructions().peek();
		if (routeInstruction == null)
			return;
		while (distance + 30 < routeInstruction.getDistance()) {
			routeLine.getInstructions().remove(routeInstruction);
			routeInstruction = routeLine.getInstructions().peek();
			if (routeInstruction == null)
				return;
		}
		if (Math.abs(distance - routeInstruction.getDistance()) < 30) {
			showMessage(removeHarakat(routeInstruction.getMessage()));
			if (dataSaver.isActiveSound())
				TextToSpeechService.speakNow(getBaseContext(), routeInstruction.getMessage());
			routeLine.getInstructions().remove(routeInstruction);
		}
	}

	private void showMessage(String s) {
		Intent intent = new Intent("navigatorBroadcast");
		intent.putExtra("action", "showMessage");
		intent.putExtra("message", s);
		intent.putExtra("duration", 200);
		// The delay grows by 100 per character of the message.
		intent.putExtra("delay", s.length() * 100);
		sendAppBroadcast(intent);
	}

	/**
	 * Removes each occurrence of the listed characters and '~'. Every group is optional, so empty
	 * matches also happen, but they remove nothing.
	 */
	private String removeHarakat(String message) {
		String remove = message;
		remove = remove.replaceAll("(\u064e)?(\u064b)?(\u064f)?(\u064c)?(\u0650)?(\u064d)?(~)?(\u0652)?", "");
		return remove;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		}
		try {
			// Fixes are requested at most every 1500 ms or 3 m of movement. If the call throws,
			// for example without location permission, the exception is only printed and no fixes
			// arrive.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1500, 3, locationListeners[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// dataSaver and the zone lists must exist before onStartCommand uses them.
		dataSaver = new NavigatorDataSaverHandler(NavigatorService.this);
		zoneNames = new ArrayList<>();
		zones = new ArrayList<>();
		zoneAlerted = new ArrayList<>();
		zonePolygons = new ArrayList<>();
		zoneEnvelopes = new ArrayList<>();
	}

	/**
	 * Each zone is tested with the cheap envelope first and the exact polygon second. An alert
	 * fires once per entry: zoneAlerted stays true while inside and resets on leaving. It also
	 * needs sound enabled and at least 30 s since the last alert for the same zone table.
	 */
	private void announceZones(MapPos currentPosition) {
		if (!zonesLoaded || zonePolygons == null || zoneEnvelopes == null || zonePolygons.size() != zoneEnvelopes.size()) return;
		GeometryFactory factory = new GeometryFactory();

		for (int i=0 ; i < zonePolygons.size(); i++) {
			Coordinate coordinate = new Coordinate(currentPosition.getX(), currentPosition.getY());
			if (zoneEnvelopes.get(i).contains(coordinate)) {
				Polygon polygon = zonePolygons.get(i);
				Point point = factory.createPoint(coordinate);
				if (polygon.contains(point)) {
					String announce = "\u0648\u0627\u0631\u062f \u0645\u062d\u062f\u0648\u062f\u0647 " + zoneNames.get(i) + " \u0634\u064c\u062f\u06cc\u062f.";
					// zoneAlerted is set only when the alert is spoken. With sound off, every fix
					// inside the zone repeats this check.
					if (dataSaver.isActiveSound() && canAnnounce(zones.get(i), 30) && !zoneAlerted.get(i)) {
						zoneAlerted.set(i, true);
						recordAnnouncement(zones.get(i));
						TextToSpeechService.speakNow(getBaseContext(), announce);
					}
				} else {
					zoneAlerted.set(i, false);
				}
			} else {
				zoneAlerted.set(i, false);
			}
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	/**
	 * Tells the UI that navigation stopped. It removes GPS updates when either location permission
	 * is granted and cancels notification 8585, the id used in showForegroundNotification.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Intent intent = new Intent("navigatorBroadcast");
		intent.putExtra("action", "stopNavigator");
		sendAppBroadcast(intent);
		if (locationManager != null) {
			try {
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					locationManager.removeUpdates(locationListeners[0]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (notificationManager != null) {
			notificationManager.cancel(8585);
		}
		dataSaver.clean();
	}

	/**
	 * Converts each fix from WGS84 longitude/latitude to map coordinates and hands it to
	 * processLocation. Any exception there leads to checkOffRoute with accuracy 0 and no heading.
	 * No segment can match that, so a new route is requested unless throttled.
	 */
	private class GpsListener implements LocationListener {
		Location mLastLocation;

		GpsListener(String provider) {
			mLastLocation = new Location(provider);
		}

		@Override
		public void onLocationChanged(Location location) {
			mLastLocation.set(location);
			MapPos latLon = new MapPos(location.getLongitude(), location.getLatitude());
			final MapPos mapPos = MapView.projection.fromWgs84(latLon);
			if (mapPos != null) {
				try {
					processLocation(location, mapPos);
				} catch (Exception e) {
					e.printStackTrace();
					checkOffRoute(mapPos, 0, -1);
				}
			}
		}

		@Override
		public void onStatusChanged(String s, int i, Bundle bundle) {
		}

		@Override
		public void onProviderEnabled(String s) {
		}

		@Override
		public void onProviderDisabled(String s) {
		}
	}

	/**
	 * Handles one fix in this order: the first OD point, decay of the sample interval, a
	 * stationary early return, speed update, snapping and the wrong-way check, off-route handling,
	 * then position, map and progress updates.
	 */
	private void processLocation(Location location, MapPos mapPos) {
		if (!odStarted) {
			odStarted = true;
			// flag 0: first fix of the trip
			new ODMatrixClient().sendPointWithFlag(NavigatorService.this, (byte) 0, (int) mapPos.getX(), (int) mapPos.getY(), (short) averageSpeed);
		}

		// shrink the OD sampling distance after 10 seconds without a sample
		if (System.currentTimeMillis() - lastOdTime > 10000) {
			if (odInterval >= 50)
				odInterval /= 2;
			lastOdTime = System.currentTimeMillis();
		}

		// standing still or no speed reported
		if (!location.hasSpeed() || location.getSpeed() == 0) {
			broadcastRemainingTime(routeLines.get(currentLineIndex));
			broadcastSpeed(0);
			return;
		}

		// update speed value
		updateSpeed(location);
		// broadcast new speed value
		broadcastSpeed(averageSpeed < 8 ? 0 : averageSpeed);

		// The snap radius is the reported accuracy plus a 20 m margin.
		double accuracy = location.getAccuracy() + 20;
		double distance = Double.MAX_VALUE;
		float degDiff = 0;

		// snapToLine stores the distance to the line in the holder. With no snap the holder keeps
		// Double.MAX_VALUE, which fails the < 100 test below.
		GeoUtils.Holder<Double> holder = new GeoUtils.Holder<>(distance);
		MapPos snappedObj = GeoUtils.snapToLine(mapPos, routeLines.get(currentLineIndex).getLineString(),
				accuracy, holder);

		if (snappedObj != null) {
			bearing = routeLines.get(currentLineIndex).getTangentDegree(snappedObj);
			float headingDeg = GeoUtils.normalizeAngle(GeoUtils.bearingBetween(this.previousPos, snappedObj));
			degDiff = GeoUtils.angleDifference(headingDeg, bearing);
		}

		// An angle difference above 130 between the travel direction and the line tangent counts
		// as driving the wrong way.
		if (snappedObj == null || degDiff > 130) {
			// Wrong way or off route
			float gpsHeading = GeoUtils.normalizeAngle(
					GeoUtils.bearingBetween(this.previousPos, mapPos));

			setCurrentPosition(mapPos);
			// Up to four consecutive bad fixes are ignored while within 100 m of the line (counts
			// 0 to 3 return). The fifth, or any fix farther than 100 m, goes on to checkOffRoute.
			if (offRouteCount++ < 4 && holder.getValue() < 100)
				return;

			boolean offRoute = checkOffRoute(mapPos, accuracy, gpsHeading);

			// true means a new route was requested or the request was throttled. Either way this
			// fix ends here.
			if (offRoute)
				return;

			// checkOffRoute may have moved currentLineIndex, so the fix is snapped again onto the
			// new current segment, without a holder.
			snappedObj = GeoUtils.snapToLine(mapPos,
					routeLines.get(currentLineIndex).getLineString(),
					accuracy, null);
			if (snappedObj == null) {
				return;
			}
		}

		offRouteCount = 0;
		setCurrentPosition(snappedObj);
		updateMapStatus();
		try {
			updateProgress(snappedObj, mapPos);
		} catch (Exception e) {
			e.printStackTrace();
			checkOffRoute(mapPos, accuracy, -1);
		}
	}

	/**
	 * Centres the map about one second ahead: speed is in m/s, so adding it to the length index
	 * moves that many metres along the segment. JTS extractPoint clamps to the line ends. The map
	 * rotation is the negated bearing mapped into (-180, 180].
	 */
	private void updateMapStatus() {
		if (this.lastPos == null) {
			return;
		}
		RouteSegment lineString = this.routeLines.get(this.currentLineIndex);
		LengthIndexedLine index = lineString.getLengthIndexedLine();
		double c = index.indexOf(new Coordinate(this.lastPos.getX(), this.lastPos.getY()));
		Coordinate nextPint = index.extractPoint(c + this.speed);
		MapPos pos = new MapPos(nextPint.x, nextPint.y);
		this.bearing = lineString.getTangentDegree(this.lastPos);
		float degree = toSignedDegree(-this.bearing);
		Intent intent = new Intent("navigatorBroadcast");
		intent.putExtra("action", "setMapStatus");
		intent.putExtra("x", pos.getX());
		intent.putExtra("y", pos.getY());
		intent.putExtra("degree", degree);
		intent.putExtra("markerDegree", bearing);
		dataSaver.setPos(pos);
		dataSaver.setDegree(degree);
		dataSaver.setMarkerDegree(bearing);
		sendAppBroadcast(intent);
	}

	/**
	 * Converts m/s to km/h and averages it with the previous value using integer division.
	 * Example: 10 m/s is 36 km/h, and with a previous average of 40 the result is 38. The raw m/s
	 * value is kept for the lookahead in updateMapStatus.
	 */
	private void updateSpeed(Location location) {
		int fixedSpeed = (int) (location.getSpeed() * 3600f / 1000f);
		this.speed = location.getSpeed();
		this.averageSpeed = (averageSpeed + fixedSpeed) / 2;
	}

	/**
	 * Keeps the previous point so that headings can be computed from two successive positions.
	 */
	public void setCurrentPosition(MapPos value) {
		this.previousPos = this.lastPos;
		this.lastPos = value;
	}

	/**
	 * Looks for the first unpassed segment within accuracy of the position. A negative gpsHeading
	 * skips the angle test. It returns false when a segment is found, after moving to it, or when
	 * the position is null. It returns true when a new route is requested or when throttling
	 * prevents one.
	 */
	private boolean checkOffRoute(MapPos position, double accuracy, float gpsHeading) {
		if (position == null) {
			return false;
		}

		Point gpsLocation = geometryFactory.createPoint(new Coordinate(position.getX(), position.getY()));
		boolean noLineFound = true;
		for (RouteSegment item : routeLines) {
			if (item.isLinePassed())
				continue;
			DistanceOp distanceOp = new DistanceOp(gpsLocation, item.getLineString());
			if (distanceOp.distance() < accuracy) {
				// General Off route issue
				if (gpsHeading < 0) {
					skipToLine(item);
					noLineFound = false;
					break;
				}

				// Line vs Position Degree difference
				Coordinate nearestPoint = distanceOp.nearestPoints()[0];
				float lineDegree = item.getTangentDegree(new MapPos(nearestPoint.x, nearestPoint.y));
				float difference = GeoUtils.angleDifference(gpsHeading, lineDegree);
				// When the heading is known, a nearby segment is accepted only if angleDifference
				// between the GPS heading and the tangent at the nearest point is at most 130, the
				// limit processLocation uses for the wrong way.
				if (difference <= 130) {
					skipToLine(item);
					noLineFound = false;
					break;
				}
			}
		}

		if (noLineFound) {
			// While throttled this returns true without resetting anything, so the caller drops
			// the fix.
			if (isThrottled()) {
				return true;
			}

			// Progress counters are reset before the new request. buildRoute also resets them
			// before adding the new route's totals.
			currentLineIndex = 0;
			dataSaver.setCurrentLineNumber(currentLineIndex);
			totalLength = 0.0;
			passedDistance = 0.0;
			passedTime = 0;
			totalTime = 0;
			routeIndex = 0;
			// flag 1: reroute
			new ODMatrixClient().sendPointWithFlag(this, (byte) 1, (int) position.getX(), (int) position.getY(), (short) averageSpeed);
			fetchRoute(position, this.destination, gpsHeading);
			return true;
		}
		return false;
	}

	/**
	 * Every unpassed segment before the target is marked passed so that its length and time count
	 * as done. The target always comes from routeLines, so indexOf finds it.
	 */
	private void skipToLine(RouteSegment to) {
		int index = routeLines.indexOf(to);
		for (int i = 0; i < index; i++) {
			if (!routeLines.get(i).isLinePassed()) {
				markLinePassed(routeLines.get(i));
			}
		}
		currentLineIndex = index;
		dataSaver.setCurrentLineNumber(currentLineIndex);
	}

	/**
	 * The passed flag makes this idempotent, so totals are never added twice.
	 */
	private void markLinePassed(RouteSegment lineString) {
		if (lineString.isLinePassed()) return;
		lineString.setLinePassed(true);
		passedDistance += lineString.getLineString().getLength();
		passedTime += lineString.getTravelDuration();
	}

	/**
	 * The first call after 5 s returns false and records the time, so at most one reroute passes
	 * every 5 s.
	 */
	private boolean isThrottled() {
		long currentTimeMillis = System.currentTimeMillis();
		if (currentTimeMillis - lastCheckTime < 5000) {
			return true;
		} else {
			lastCheckTime = System.currentTimeMillis();
		}
		return false;
	}

	/**
	 * lastPoint is the distance from the snapped point to the end of the current segment. Under 35
	 * m on the last segment, navigation ends with OD flag 2. Within 100 m elsewhere, the next
	 * segment becomes current once the GPS point is at least as close to it. routeLine still
	 * refers to the old segment for this fix's announcements and status.
	 */
	private void updateProgress(MapPos snapped, MapPos gpsPos) {

		RouteSegment routeLine = routeLines.get(currentLineIndex);

		double lastPoint = routeLine.getLastPoint().distanceFromPoint(snapped);
		checkSpeedCameras(snapped, routeLine, lastPoint);
		announceTurn(lastPoint, routeLine);
		// The icon is refreshed only while more than 100 m from the segment end.
		if (lastPoint <= 100) {
			if (currentLineIndex == routeLines.size() - 1 && lastPoint < 35) {
				// Set end of working point
				ODMatrixClient odClient = new ODMatrixClient();
				odClient.sendPointWithFlag(this, (byte) 2, (int) gpsPos.getX(), (int) gpsPos.getY(), (short) averageSpeed);
				// Stop service
				stopNavigation();
				return;
			} else if (currentLineIndex < routeLines.size() - 1 && this.isMovingAway(gpsPos)) {
				markLinePassed(routeLine);
				currentLineIndex++;
			}
		} else {
			broadcastIcon(currentLineIndex + 1 < routeLines.size() ?
					routeLines.get(currentLineIndex + 1).getIconResId() : R.drawable.ic_end_new);
		}

		double linePos = 0;
		if (snapped != null) {
			// After an advance this measures the position along the new segment.
			linePos = this.computeLineIndex(routeLines.get(currentLineIndex), snapped);
			// A segment change forces a sample even when little distance has passed.
			if (currentLineIndex != lastOdLine || linePos - lastOdDistance >= odInterval) {
				ODMatrixClient odMatrixClient = new ODMatrixClient();
				odMatrixClient.sendPoint(this, (int) snapped.getX(), (int) snapped.getY(), (short) averageSpeed);
				lastOdDistance = linePos;
				lastOdTime = System.currentTimeMillis();
				lastOdLine = currentLineIndex;
				if (odInterval < 100) {
					odInterval *= 2;
				}
			}
		}

		// Used by broadcastStatus as the distance covered on the current segment.
		traveledDistance = linePos;

		announceZones(snapped);
		broadcastStatus(routeLine, lastPoint);
	}

	/**
	 * Drops cameras on earlier segments. For a camera on a later segment, the distance is
	 * distFromEnd plus the lengths of the segments in between plus the straight line from that
	 * segment's first point. Example: 120 + 150 + 40 = 310, which lies within 30 of 300 and
	 * alerts. The camera is then removed, so it alerts only once.
	 */
	private void checkSpeedCameras(MapPos gpsLocation, RouteSegment routeLine, double distFromEnd) {
		if (speedCameras.size() == 0)
			return;

		MarkerEntry nextCamera = speedCameras.peek();

		double distToNextCamera = 0;

		while (currentLineIndex > nextCamera.index) {
			speedCameras.remove(nextCamera);
			nextCamera = speedCameras.peek();
			if (nextCamera == null)
				return;
		}

		if (currentLineIndex < nextCamera.index) {
			for (int i = currentLineIndex + 1; i < nextCamera.index; i++)
				distToNextCamera += routeLines.get(i).getLineString().getLength();
			// The remainder on the camera's segment is measured as a straight line, not along the
			// line.
			distToNextCamera += distFromEnd + routeLines.get(nextCamera.index).
					getFirstPoint().distanceFromPoint(nextCamera.position);
		} else if (currentLineIndex == nextCamera.index) {
			// drop cameras already behind the current position
			double cameraToEnd = routeLine.getLastPoint().distanceFromPoint(nextCamera.position);
			// A camera farther from the segment end than the vehicle is behind it and is dropped.
			while (distFromEnd < cameraToEnd) {
				speedCameras.remove(nextCamera);
				nextCamera = speedCameras.peek();
				if (nextCamera == null)
					return;
				cameraToEnd = routeLine.getLastPoint().distanceFromPoint(nextCamera.position);
			}

			// On the same segment the distance is the straight line from the vehicle to the
			// camera.
			distToNextCamera = nextCamera.position.distanceFromPoint(gpsLocation);
		}

		if (Math.abs(distToNextCamera - 300) < 30) {
			Intent intent = new Intent("navigatorBroadcast");
			intent.putExtra("action", "showSpeedCameraIcon");
			sendAppBroadcast(intent);
			showMessage(removeHarakat("\u0628\u0647 \u062f\u0648\u0631\u0628\u06cc\u0646 \u06a9\u0646\u062a\u0631\u0644 \u0633\u0631\u0639\u062a \u0646\u0632\u062f\u06cc\u06a9 \u0645\u06cc \u0634\u0648\u06cc\u062f."));
			if (dataSaver.isActiveSound()) {
				TextToSpeechService.speakNow(getBaseContext(), "\u0628\u0647 \u062f\u0648\u0631\u0628\u06cc\u0646 \u06a9\u0646\u062a\u0631\u0644 \u0633\u0631\u0639\u062a \u0646\u0632\u062f\u06cc\u06a9 \u0645\u06cc \u0634\u0648\u06cc\u062f.");
			}
			speedCameras.remove(nextCamera);
		}
	}

	private void broadcastIcon(int resId) {
		Intent intent = new Intent("navigatorBroadcast");
		intent.putExtra("action", "setIcon");
		intent.putExtra("resId", resId);
		dataSaver.setIcon(resId);
		sendAppBroadcast(intent);
	}

	/**
	 * The caller checks currentLineIndex < size - 1 first, so the next segment exists. Equal
	 * distances count as moving away.
	 */
	private boolean isMovingAway(MapPos location) {
		Point gpsLocation = geometryFactory.createPoint(new Coordinate(location.getX(), location.getY()));
		RouteSegment currentLine = routeLines.get(currentLineIndex);
		RouteSegment nextLine = routeLines.get(currentLineIndex + 1);
		DistanceOp currentDistance = new DistanceOp(gpsLocation, currentLine.getLineString());
		DistanceOp nextDistance = new DistanceOp(gpsLocation, nextLine.getLineString());
		return currentDistance.distance() >= nextDistance.distance();
	}

	/**
	 * Also writes currentIndex, which broadcastRemainingTime reads afterwards.
	 */
	private double computeLineIndex(RouteSegment routeLine, MapPos location) {
		Coordinate coord = new Coordinate(location.getX(), location.getY());
		currentIndex = routeLine.getLengthIndexedLine().indexOf(coord);
		return currentIndex;
	}

	private void stopNavigation() {
		stopSelf();
	}

// STATUS

	private void broadcastSpeed(int speed) {
		Intent intent = new Intent("navigatorBroadcast");
		intent.putExtra("action", "setSpeed");
		intent.putExtra("speed", speed);
		sendAppBroadcast(intent);
	}

	/**
	 * Missing endpoints stop the service. Otherwise the UI shows a fixed reroute text, speech
	 * plays at most once per 10 s, and the request runs asynchronously. Success reaches buildRoute
	 * with isReroute set. An error only hides the progress indicator and leaves the reset counters
	 * from checkOffRoute as they are.
	 */
	private void fetchRoute(MapPos from, MapPos to, float bearing) {
		if (from == null || to == null) {
			stopNavigation();
			return;
		}
		Intent intent = new Intent("navigatorBroadcast");
		intent.putExtra("action", "location");
		intent.putExtra("location", "\u0645\u0633\u06cc\u0631\u06cc\u0627\u0628\u06cc \u0645\u062c\u062f\u062f.");
		sendAppBroadcast(intent);
		// canAnnounce is checked before recordAnnouncement, so the time is stored only when speech
		// actually plays.
		if (dataSaver.isActiveSound() && canAnnounce("TalkReroute", 10)) {
			recordAnnouncement("TalkReroute");
			TextToSpeechService.speakNow(getBaseContext(), "\u0645\u0633\u06cc\u0631\u06cc\u0627\u0628\u06cc \u0645\u062c\u062f\u062f.");
		}
		showProgress();
		ApiClient.getJson(buildRouteParams(from, to, bearing),
				this::rerouteFrom,
				this::onRouteError);
	}

	private void rerouteFrom(JSONObject jsonObject) {
		hideProgress();
		buildRoute(jsonObject, true);
	}

	private void onRouteError(Exception e) {
		hideProgress();
	}

	/**
	 * Stores the current time under the given key for the navigator screen. canAnnounce reads it.
	 */
	private void recordAnnouncement(String type) {
		PreferenceStore preferenceStore = PreferenceStore.getInstance(getBaseContext());
		preferenceStore.putLong(ScreenId.Navigator, type, Calendar.getInstance().getTimeInMillis());
	}

	/**
	 * Returns true when the last recorded time is more than delay seconds ago. A key that was
	 * never recorded reads 0 and always passes.
	 */
	private boolean canAnnounce(String type, int delay) {
		Calendar lastDate = Calendar.getInstance();
		PreferenceStore preferenceStore = PreferenceStore.getInstance(getBaseContext());
		long lastSet = preferenceStore.getLong(ScreenId.Navigator, type, 0L);
		lastDate.add(Calendar.SECOND, delay * -1);
		return lastSet < lastDate.getTimeInMillis();
	}

	private void hideProgress() {
		Intent intent = new Intent("navigatorBroadcast");
		intent.putExtra("action", "hideProgress");
		sendAppBroadcast(intent);
	}

	private void showProgress() {
		Intent intent = new Intent("navigatorBroadcast");
		intent.putExtra("action", "showProgress");
		sendAppBroadcast(intent);
	}

	private void sendAppBroadcast(Intent intent) {
		// Setting the package limits delivery to receivers inside this app.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * Both points are converted back to WGS84 for the request. The bearing is omitted when it is
	 * -1, the value used elsewhere in this class for an unknown heading.
	 */
	private Map<String, String> buildRouteParams(MapPos mapPos1, MapPos mapPos2, float bearing) {
		Map<String, String> map = new HashMap<>();
		map.put("p1[lng]", String.valueOf(MapView.projection.toWgs84(mapPos1).getX()));
		map.put("p1[lat]", String.valueOf(MapView.projection.toWgs84(mapPos1).getY()));
		map.put("p2[lng]", String.valueOf(MapView.projection.toWgs84(mapPos2).getX()));
		map.put("p2[lat]", String.valueOf(MapView.projection.toWgs84(mapPos2).getY()));
		map.put("uuid", AppHelper.getLoginToken(this));
		if (bearing != -1)
			map.put("bearing", "" + GeoUtils.normalizeAngle(bearing));
		map.put("resName", "res");
		map.put("method", "getCarRoute");
		map.put("module", "NativeV6");
		loadCarOptions(R.array.car_options, R.array.car_options_texts,
				R.array.car_options_defaults, map);
		return map;
	}

	/**
	 * Three parallel resource arrays give, for index i, the parameter key, the text whose toKey
	 * form is the preference name in "ROUTING", and the default. Each value is sent as "1" or "0".
	 * The TypedArray is recycled after use.
	 */
	private void loadCarOptions(int opKey, int opText, int opDefault, Map<String, String> paramsMap) {
		String[] opKeys = getResources().getStringArray(opKey);
		String[] opTexts = getResources().getStringArray(opText);
		TypedArray array = getResources().obtainTypedArray(opDefault);
		for (int i = 0; i < opKeys.length; i++) {
			paramsMap.put(opKeys[i], getSharedPreferences("ROUTING", MODE_PRIVATE).getBoolean(StringUtils.toKey(opTexts[i]), array.getBoolean(i, false)) ? "1" : "0");
		}
		array.recycle();
	}

	/**
	 * Builds the ongoing notification and starts the foreground state. The channel object is
	 * created only once per service instance. Tapping the notification and its stop action both
	 * start NavigatorNotificationClickService. Their intents differ in action ("open" and "stop"),
	 * so the two PendingIntents stay distinct despite sharing request code 0.
	 */
	private void showForegroundNotification() {
		Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (notificationChannel == null) {
				notificationChannel = new NotificationChannel("org.zenvevex.neshan.notify",
						"\u0645\u0633\u06cc\u0631\u06cc\u0627\u0628 \u0633\u062e\u0646\u06af\u0648",
						NotificationManager.IMPORTANCE_LOW);
				notificationChannel.setLightColor(Color.BLUE);
				notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			}
		}
		if (notificationManager == null)
			notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			assert notificationManager != null;
			// Creating a channel that already exists is allowed by Android, so repeated starts can
			// call this again.
			notificationManager.createNotificationChannel(notificationChannel);
		}
		Notification.Builder builder = new Notification.Builder(this);
		if ("karaj".equalsIgnoreCase("mashhad")) {
			builder.setContentTitle("\u0645\u0633\u06cc\u0631\u06cc\u0627\u0628 \u0633\u062e\u0646\u06af\u0648\u06cc \u0645\u0634\u0647\u062f");
		} else if ("karaj".equalsIgnoreCase("karaj")) {
			builder.setContentTitle("\u0645\u0633\u06cc\u0631\u06cc\u0627\u0628 \u0633\u062e\u0646\u06af\u0648\u06cc \u06a9\u0631\u062c");
		} else if ("karaj".equalsIgnoreCase("tehran")) {
			builder.setContentTitle("\u0645\u0633\u06cc\u0631\u06cc\u0627\u0628 \u0633\u062e\u0646\u06af\u0648\u06cc \u062a\u0647\u0631\u0627\u0646");
		} else {
			builder.setContentTitle("\u0645\u0633\u06cc\u0631\u06cc\u0627\u0628 \u0633\u062e\u0646\u06af\u0648\u06cc");
		}
		builder.setOnlyAlertOnce(true);
		builder.setOngoing(true);
		builder.setAutoCancel(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setSmallIcon(R.drawable.ic_navigation_white_24dp);
		} else {
			builder.setSmallIcon(R.mipmap.ic_launcher);
		}
		Intent notificationIntent = new Intent(getBaseContext(), NavigatorNotificationClickService.class);
		notificationIntent.setAction("open");
		builder.setContentIntent(PendingIntent.getService(getBaseContext(),
				0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			builder.setPriority(Notification.PRIORITY_DEFAULT);
			Intent stopIntent = new Intent(getBaseContext(), NavigatorNotificationClickService.class);
			stopIntent.setAction("stop");
			builder.addAction(R.drawable.ic_cancel_white_24dp, "\u062a\u0648\u0642\u0641 \u0645\u0633\u06cc\u0631\u06cc\u0627\u0628\u06cc",
					PendingIntent.getService(getBaseContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder.setCategory(Notification.CATEGORY_SERVICE);
			builder.setLocalOnly(true);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId("org.zenvevex.neshan.notify");
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notification = builder.build();
		} else {
			notification = builder.getNotification();
		}
		// Id 8585 is shared with startForeground and with the cancel call in onDestroy.
		notificationManager.notify(8585, notification);
		this.startForeground(8585, notification);
	}

	// maps an angle into (-180, 180]
	private float toSignedDegree(float d) {
		// Example traces: 370 gives 10, -200 gives 160, 200 gives -160 and 0 gives 0.
		if (d > 0) {
			while (d > 360)
				d -= 360;
		} else {
			while (d < 0)
				d += 360;
		}
		if (d <= 180)
			return d;
		return (d - 360);
	}

	/**
	 * Ensures the first-fix OD point (flag 0) is sent only once per service instance.
	 */
	private boolean odStarted = false;

	/**
	 * Under 50 gives 0. From 50 to 99 the value is floored to tens, from 100 to 9999 to hundreds,
	 * and from 10000 up to thousands. Examples: 73 gives 70, 1870 gives 1800 and 12500 gives
	 * 12000.
	 */
	private int roundDistance(double distance) {
		if (distance < 50) {
			return 0;
		} else if (distance < 100) {
			return (int) (distance / 10) * 10;
		} else if (distance < 1000) {
			return (int) (distance / 100) * 100;
		} else if (distance < 10000) {
			return (int) (distance / 100) * 100;
		} else {
			return 1000 * (int) (distance / 1000);
		}
	}
}
