/* Stand-in for the map renderer (native map SDK): its one projection, spherical Web Mercator (EPSG:3857). */
package org.talsario.projections;

import org.talsario.core.MapPos;

/**
 * EPSG:3857 on a sphere of radius 6378137 m. WGS84 positions are (longitude, latitude) in degrees.
 */
public class Projection {
    static final double R = 6378137.0;

    public MapPos fromWgs84(MapPos wgs84) {
        double lon = Math.toRadians(wgs84.getX());
        double lat = Math.toRadians(wgs84.getY());
        return new MapPos(R * lon, R * Math.log(Math.tan(Math.PI / 4 + lat / 2)));
    }

    public MapPos toWgs84(MapPos pos) {
        double lon = pos.getX() / R;
        double lat = 2 * Math.atan(Math.exp(pos.getY() / R)) - Math.PI / 2;
        return new MapPos(Math.toDegrees(lon), Math.toDegrees(lat));
    }
}
