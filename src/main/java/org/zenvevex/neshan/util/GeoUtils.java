/*
 * Geometry helpers for map positions: snapping a point onto a path line, computing compass
 * bearings between positions, and comparing or normalizing angles in degrees. Bearings convert map
 * coordinates to WGS84 longitude and latitude through MapView's projection and then use Android
 * Location bearings.
 */
package org.zenvevex.neshan.util;

import android.location.Location;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import org.zenvevex.map.android.view.MapView;
import org.talsario.core.MapPos;

public class GeoUtils {

    /**
     * A mutable box that lets snapToLine report a distance back to its caller.
     */
    public static class Holder<T> {

        private T value;

        public Holder(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }

        public void setValue(T value) {
            this.value = value;
        }
    }

    /**
     * @param p  Point of interest
     * @param ls Line string representing a path
     * @param d  Proximity threshold distance
     * @return Projection of p on ls, if nearest ls within proximity bounds; null otherwise
     */
    public static MapPos snapToLine(MapPos p, LineString ls, double d, Holder<Double> distHolder) {
        Point g = (new GeometryFactory().createPoint(new Coordinate(p.getX(), p.getY())));
        DistanceOp distOp = new DistanceOp(g, ls);
        // Only points strictly closer than d are snapped; at a distance equal to d or greater the
        // method returns null and leaves the holder alone.
        if (distOp.distance() < d) {
            if (distHolder != null) {
                // The holder keeps the smallest distance seen, so across calls it must start with
                // a non-null value, since a null would fail to unbox here.
                distHolder.setValue(Math.min(distHolder.getValue(), distOp.distance()));
            }
            // Index 1 is the nearest point on ls, the second geometry passed to DistanceOp, so the
            // result lies on the line.
            Coordinate c = distOp.nearestPoints()[1];
            return new MapPos(c.x, c.y);
        } else
            return null;
    }


    /**
     * @param from start position
     * @param to   end position
     * @return bearing in degrees from {@code from} to {@code to}; 0 if either is null
     */
    public static float bearingBetween(MapPos from, MapPos to) {
        if (from == null || to == null)
            return 0;
        // With toDegree false the correction branch is skipped, so the raw Location bearing comes
        // back, which can be negative.
        return computeBearing(from, to, false);
    }


    private static float computeBearing(MapPos from, MapPos to, boolean toDegree) {
        MapPos mapPos_src = MapView.projection.toWgs84(from);
        MapPos mapPos_dst = MapView.projection.toWgs84(to);

        Location prevLocation = new Location("prev");
        prevLocation.setLongitude(mapPos_src.getX());
        prevLocation.setLatitude(mapPos_src.getY());

        Location currentLocation = new Location("current");
        currentLocation.setLongitude(mapPos_dst.getX());
        currentLocation.setLatitude(mapPos_dst.getY());


        float direction = prevLocation.bearingTo(currentLocation);
        // For negative bearings, the result is replaced by the reverse bearing minus 180 when that
        // reverse bearing exceeds direction plus 180, or when direction plus 360 equals the
        // great-circle initial bearing.
        if (toDegree && direction < 0) {
            double initial = initialBearing(prevLocation, currentLocation);
            float alternateDirection = currentLocation.bearingTo(prevLocation);
            if (direction + 180 < alternateDirection || direction + 360 == initial) {
                direction = alternateDirection - 180;
            }
        }
        return direction;

    }
    /**
     * Great-circle forward bearing in degrees from atan2, within -180 to 180; for example, from
     * (lat 0, lon 0) to (lat 0, lon 1), x is 0 and y is positive, giving 90.
     */
    public static double initialBearing(Location loc1, Location loc2) {
        double lon1 = loc1.getLongitude();
        double lat1 = Math.toRadians(loc1.getLatitude());
        double lon2 = loc2.getLongitude();
        double lat2 = Math.toRadians(loc2.getLatitude());
        double dLon = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return Math.toDegrees(Math.atan2(y, x));
    }
    /**
     * Smallest gap between two headings; differences under 30 return at once, otherwise wrap: 10
     * and 350 give -340, then 20; 200 and 0 give 200, reported as 160.
     */
    public static float angleDifference(float angle1, float angle2) {
        float diff = angle1 - angle2;
        if (Math.abs(diff) < 30) {
            return Math.abs(diff);
        }
        if (diff < 0) diff += 360;
        else if (diff > 360) diff -= 360;
        return diff > 180 ? 360 - diff : diff;
    }
    /**
     * Converts an angle to an equivalent angle in [0, 360)
     * @param a angle to be normalized
     * @return normalized angle
     */
    public static float normalizeAngle(float a) {
        // The result falls in the range 0 to 360 only for a of -360 or more, because Java's %
        // keeps the dividend's sign: -90 gives 270, but -400 gives -40.
        return (a + 360) % 360;
    }
}
