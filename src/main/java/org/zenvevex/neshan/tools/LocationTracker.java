/*
 * Keeps one process-wide tracker. It subscribes to every enabled location provider, holds the best
 * fix seen so far and its projected map position, and passes each accepted fix to registered
 * listeners. start() drops earlier subscriptions, asks each enabled provider for continuous
 * updates through a per-provider ProviderListener, and then seeds the state with a recent
 * last-known fix. Every fix, from a provider or from the seed, goes through onLocationUpdate,
 * which filters it with isBetterLocation and the default envelope's bounds before dispatch.
 * reset() unsubscribes and lets a new instance be built with a different context or projection.
 */
package org.zenvevex.neshan.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zenvevex.neshan.NeshanConfig;
import org.talsario.core.MapPos;
import org.talsario.projections.Projection;

public class LocationTracker {

    private static LocationTracker instance;

    private final Context context;
    private final LocationManager locationManager;
    private final Projection projection;

    /**
     * Set to true when an accepted fix projects outside NeshanConfig.defaultEnvelope's bounds.
     * Only start() sets it back to false, so it stays true while later in-bounds fixes arrive.
     */
    public boolean outOfBounds;

    /**
     * Projected position of the last accepted fix. It is null before the first fix and after a fix
     * that falls outside the bounds.
     */
    private MapPos lastPosition;
    /**
     * The baseline that isBetterLocation compares against. It is updated even when the fix falls
     * outside the bounds.
     */
    private Location lastLocation;

    /**
     * Private constructor
     */
    private LocationTracker(Context context, Projection projection) {
        this.context = context;
        this.projection = projection;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns the single instance of LocationTracker
     *
     * @param context    context
     * @param projection projection
     * @return LocationTracker instance
     */
    public static LocationTracker getInstance(Context context, Projection projection) {
        // Context and projection are used only on the first call. Later calls return the existing
        // instance and ignore their arguments.
        if (instance == null) {
            instance = new LocationTracker(context, projection);
        }
        return instance;
    }

    public static void reset() {
        if (instance != null) {
            // Unsubscribes the provider listeners before dropping the instance, so the next
            // instance starts with no subscriptions left on the LocationManager.
            instance.stopUpdates();
        }
        instance = null;
    }

    private static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > THREE_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -THREE_MINUTES;
        boolean isNewer = timeDelta >= 0;

        // If it's been more than three minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than three minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isMoreAccurate = accuracyDelta >= 0;
        boolean isLessAccurate = accuracyDelta <= 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isLessAccurate) {
            return true;
        } else if (isNewer && !isMoreAccurate) {
            return true;
        } else return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    /**
     * Checks whether two providers are the same
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        // A null provider name on either side throws NullPointerException.
        return provider1.toLowerCase().compareTo(provider2.toLowerCase()) == 0;
    }

    /**
     * registers a LocationUpdateListener instance to usage
     *
     * @param listener instance of LocationUpdateListener
     */
    public synchronized void addListener(LocationUpdateListener listener) {
        // Guarded by the same monitor as onLocationUpdate. Duplicates are allowed, and a listener
        // added twice is called twice for each fix.
        listeners.add(listener);
    }

    /**
     * unregisters a LocationUpdateListener instance
     *
     * @param listener instance of LocationUpdateListener
     */
    public synchronized void removeListener(LocationUpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns user's latest available position
     *
     * @return position of user in chosen projection
     */
    public MapPos getPosition() {
        // Returns null when there is no fix yet or the last accepted fix was out of bounds.
        return lastPosition;
    }

    /**
     * starts tracking user location and detecting user's position
     *
     * @return true if it's permitted to start location updates
     */
    public boolean startLocating() {
        return start();
    }

    private final ArrayList<LocationUpdateListener> listeners = new ArrayList<>();
    /**
     * Holds one listener per provider name so that stopUpdates can unregister it. Entries are
     * never removed, so a provider that is requested again reuses its listener.
     */
    private final Map<String, LocationListener> providerListeners = new HashMap<>();

    private static final int THREE_MINUTES = 1000 * 60 * 3;
    /**
     * The maximum age, 60000 ms, of a last-known fix that may be used to seed the state.
     */
    private static final long ONE_MINUTE = 60000;

    /**
     * Returns true only when the provider is enabled and a location permission is held, or the
     * platform is older than API 23. Any exception, such as a SecurityException, is logged and
     * returns false.
     */
    private boolean requestProvider(final boolean once, final String provider) {
        try {
            if (locationManager.isProviderEnabled(provider)) {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M
                        || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (once) {
                        locationManager.requestSingleUpdate(provider, getProviderListener(provider), null);
                    } else {
                        // Asks for updates at least 10 ms apart and after at least 10 m of
                        // movement.
                        locationManager.requestLocationUpdates(provider, 10, 10, getProviderListener(provider));
                    }
                } else {
                    return false;
                }
                return true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    private LocationListener getProviderListener(String provider) {
        LocationListener listener = providerListeners.get(provider);
        if (listener == null) {
            listener = new ProviderListener();
            providerListeners.put(provider, listener);
        }
        return listener;
    }

    private void stopUpdates() {
        for (Map.Entry<String, LocationListener> entry : providerListeners.entrySet()) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M
                    || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(entry.getValue());
            } else {
                break;
            }
        }
    }

    private synchronized boolean startProviders(boolean normal) {
        // Clears existing subscriptions first, so each provider is registered from scratch.
        stopUpdates();
        if (normal) {
            outOfBounds = false;
        }

        // getProviders(true) lists only the enabled providers.
        List<String> providers = locationManager.getProviders(true);

        for (String provider : providers) {
            requestProvider(false, provider);
        }

        requestLastKnownLocations(providers);

        // Success means at least one enabled provider that is not just the passive one: [] gives
        // false, [passive] gives false, [passive, gps] gives true and [network] gives true. The
        // result comes from the list alone, not from whether each request succeeded.
        return providers.size() != 0 && (providers.size() != 1 || !providers.get(0).equals(LocationManager.PASSIVE_PROVIDER));
    }

    /**
     * Starts listening to location updates provided by the internal LocationManager.
     *
     * @return boolean to if the listening was successfully started
     */
    public synchronized boolean start() {
        return startProviders(true);
    }

    private void requestLastKnownLocations(List<String> providers) {
        if (locationManager != null) {
            Location bestResult = null;
            for (String provider : providers) {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M
                        || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Location l = locationManager.getLastKnownLocation(provider);
                    // Only fixes younger than one minute are considered, and among them the one
                    // isBetterLocation prefers is kept.
                    if (l != null && l.getTime() > System.currentTimeMillis() - ONE_MINUTE && (bestResult == null || isBetterLocation(l, bestResult))) {
                        bestResult = l;
                    }
                } else {
                    // Without permission the method returns without seeding anything, even if
                    // earlier providers produced a fix.
                    return;
                }
            }
            if (bestResult != null) {
                // The seed goes through the normal filter, so it can still be rejected against
                // lastLocation.
                onLocationUpdate(bestResult);
            }
        }
    }

    @SuppressWarnings("UnusedLabel")
    private synchronized void onLocationUpdate(Location location) {
        // Drops null fixes and fixes whose latitude plus longitude is below 0.1. This rejects
        // (0,0), and also a point such as latitude -10, longitude 5.
        if (location == null || location.getLatitude() + location.getLongitude() < 0.1) {
            return;
        }
        if (isBetterLocation(location, lastLocation)) {
            lastLocation = location;
            // MapPos takes longitude as x and latitude as y before projecting.
            lastPosition = projection.fromWgs84(new MapPos(location.getLongitude(), location.getLatitude()));
            if (!NeshanConfig.defaultEnvelope.getBounds().contains(lastPosition)) {
                if (!outOfBounds) {
                    outOfBounds = true;
                }
                // An out-of-bounds fix clears the position and is not dispatched, but lastLocation
                // keeps it as the baseline.
                lastPosition = null;
                return;
            }
            TYPE_ALL_TYPES:
            {
                // Iterates over a copy so that a listener can add or remove listeners in its
                // callback without a ConcurrentModificationException. The first listener that
                // returns true consumes the fix, and later listeners are not called.
                for (LocationUpdateListener listener : new ArrayList<>(listeners)) {
                    if (listener.onLocationChanged(location, lastPosition)) {
                        break TYPE_ALL_TYPES;
                    }
                }
            }
        }
    }

    private class ProviderListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            onLocationUpdate(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // this method does nothing
        }

        @Override
        public void onProviderEnabled(String provider) {
            // A provider that is enabled again is subscribed again for continuous updates.
            requestProvider(false, provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // this method does nothing
        }
    }

    public interface LocationUpdateListener {
        /**
         * The position passed in is already projected and inside the bounds. Returning true stops
         * delivery to the remaining listeners.
         */
        boolean onLocationChanged(Location location, MapPos position);
    }

    /**
     * Works without the singleton. Any exception is logged and reported as false.
     */
    public static boolean isGpsEnabled(Context context) {
        try {
            LocationManager l_s = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return l_s.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
            ignored.printStackTrace();
            return false;
        }
    }
}
