/*
 * Gson target for one segment of the "data" array. Gson fills the private fields by name, and each
 * point is a numeric array whose first two values are used as x and y.
 */
package org.zenvevex.neshan.routing.offline.route;

import java.util.List;

public class RouteSegmentData {
    private String label;
    private int iconIndex;
    private List<Double[]> routePoints;
    private List<Double[]> markerPositions;

    public List<Double[]> getMarkerPositions() {
        return markerPositions;
    }

    public List<Double[]> getRoutePoints() {
        return routePoints;
    }

    public int getIconIndex() {
        return iconIndex;
    }

    public String getLabel() {
        return label;
    }
}
