package org.zenvevex.neshan.odmatrix;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Locale;

import org.talsario.core.MapPos;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.notification.StopDetectedApproveNotification;

/**
 * Background trip tracking. From the device's location fixes it finds where the user stops and
 * when they leave again. The detection state, the last stop (place and arrival time) and the queue
 * of finished travels are kept in OdMatrixPrefs, so they survive a restart. Each finished trip is
 * queued as a Travel, sent through ODMatrixClient, and the stop-detected prompt
 * (notification/StopDetectedApproveNotification) is raised at its destination.
 */
public class ODLocationService extends Service implements LocationListener {

    public enum DetectionState {
        UNKNOW, MOVING, STOPPED
    }

    /** Metres a stop may drift and still be the same place. */
    private static final float STOP_RADIUS = 100;
    /** Time in one place, in milliseconds, that makes a stop. */
    private static final long STOP_DWELL = 5 * 60 * 1000;
    /** A halt on the way of at least this many milliseconds counts in Travel.stopCount. */
    private static final long SHORT_STOP = 60 * 1000;
    /** Metres away from the stop that start a trip. */
    private static final float MOVE_DISTANCE = 300;
    private static final long UPDATE_INTERVAL = 30 * 1000;

    private OdMatrixPrefs prefs;
    private LocationManager locationManager;
    private boolean requested;
    /** The first fix of the place the user is at now, while no stop is confirmed there yet. */
    private Location candidate;
    private int shortStops;

    public static void start(Context context) {
        context.startService(new Intent(context, ODLocationService.class));
    }

    /**
     * Starts tracking afresh after a reboot: whatever state was stored before is stale.
     */
    public static void startTracking(Context context) {
        OdMatrixPrefs.getInstance(context).setState(DetectionState.UNKNOW);
        start(context);
    }

    public static Location loadLastLocation(Context context) {
        return OdMatrixPrefs.getInstance(context).getLastLocation();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = OdMatrixPrefs.getInstance(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!requested && !requestUpdates()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    private boolean requestUpdates() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        for (String provider : locationManager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, 0, this);
                requested = true;
            }
        }
        return requested;
    }

    @Override
    public void onDestroy() {
        if (requested)
            locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        prefs.saveLastLocation(location);
        // a fix vaguer than a stop's radius can't tell staying from leaving
        if (location.hasAccuracy() && location.getAccuracy() > STOP_RADIUS)
            return;

        DetectionState state = prefs.getState();
        if (state == DetectionState.STOPPED) {
            if (location.distanceTo(prefs.getStopLocation()) > MOVE_DISTANCE)
                startTrip(location);
            return;
        }

        // UNKNOW or MOVING: wait until the user stays in one place
        if (candidate == null || location.distanceTo(candidate) > STOP_RADIUS) {
            if (candidate != null && location.getTime() - candidate.getTime() >= SHORT_STOP)
                shortStops++;
            candidate = location;
        } else if (location.getTime() - candidate.getTime() >= STOP_DWELL) {
            if (state == DetectionState.MOVING)
                endTrip(candidate);
            prefs.setPrevStopTime(prefs.getStopTime());
            prefs.saveStopLocation(candidate);
            prefs.setStopTime(candidate.getTime());
            prefs.setState(DetectionState.STOPPED);
            candidate = null;
        }
    }

    private void startTrip(Location location) {
        prefs.setStopDuration((int) ((location.getTime() - prefs.getStopTime()) / 1000));
        prefs.setMoveTimeNow();
        prefs.setState(DetectionState.MOVING);
        candidate = location;
        shortStops = 0;
        MapPos origin = toMapPos(prefs.getStopLocation());
        new ODMatrixClient().sendPointWithFlag(this, (byte) 0, (int) origin.getX(), (int) origin.getY(), toSpeed(location));
    }

    private void endTrip(Location destination) {
        Location origin = prefs.getStopLocation();
        MapPos originPos = toMapPos(origin);
        MapPos destinationPos = toMapPos(destination);

        Travel travel = new Travel();
        travel.origin = format(originPos);
        travel.destination = format(destinationPos);
        travel.distance = (int) origin.distanceTo(destination);
        travel.duration = (int) ((destination.getTime() - prefs.getMoveTime()) / 1000);
        travel.stopCount = shortStops;
        prefs.addTravel(travel);

        ODMatrixClient client = new ODMatrixClient();
        client.sendPointWithFlag(this, (byte) 2, (int) destinationPos.getX(), (int) destinationPos.getY(), toSpeed(destination));
        client.sendTravels(this);

        // The prompt stays away until the time its dismissal (or its last showing) set.
        if (prefs.getDismissApproveTransparentTime() < System.currentTimeMillis()) {
            Intent intent = new Intent(this, StopDetectedApproveNotification.class);
            intent.putExtra("X", destinationPos.getX());
            intent.putExtra("Y", destinationPos.getY());
            sendBroadcast(intent);
        }
    }

    private static MapPos toMapPos(Location location) {
        return MapView.projection.fromWgs84(new MapPos(location.getLongitude(), location.getLatitude()));
    }

    private static String format(MapPos pos) {
        return String.format(Locale.US, "%.0f,%.0f", pos.getX(), pos.getY());
    }

    /** km/h */
    private static short toSpeed(Location location) {
        return (short) Math.round(location.getSpeed() * 3.6);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
