/*
 * Contract for one drawable step of a route: its icon, colour, map markers and lines, description
 * text, price details, travel time and headway. TaxiRouteSection returns null or 0 for the parts
 * it lacks.
 */
package org.zenvevex.neshan.routing.instruction;

import java.util.List;

import org.zenvevex.neshan.routing.cache.PriceLabels.PriceLabel;
import org.talsario.vectorelements.Line;
import org.talsario.vectorelements.Marker;

public interface RouteSegment {
    int getIconResId();
    int getColor();
    List<Marker> getMarkers();
    Line getLine();
    Line getPreviousLine();
    Line getNextLine();
    Line getWalkLine();
    Line getOverlayLine();
    String getDescription();
    List<PriceLabel> getDetails();
    double getTravelTime();
    int getHeadway();
}
