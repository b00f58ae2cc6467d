/* Stand-in for the map renderer (native map SDK): a plain Java list of rings. */
package org.talsario.wrappedcommons;

import java.util.ArrayList;
import java.util.List;

public class MapPosVectorVector {
    private final List<MapPosVector> items = new ArrayList<>();

    public void add(MapPosVector ring) {
        items.add(ring);
    }
}
