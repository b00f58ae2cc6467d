/* Stand-in for the map renderer's view library: a position; despite its name it holds projected map units as given. */
package org.zenvevex.map.model;

import org.talsario.core.MapPos;

public class LatLng extends MapPos {

    public LatLng(MapPos pos) {
        super(pos.getX(), pos.getY());
    }
}
