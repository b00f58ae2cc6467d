/* Stand-in for the map renderer (native map SDK): a plain Java list. */
package org.talsario.wrappedcommons;

import java.util.ArrayList;
import java.util.List;

import org.talsario.core.MapPos;

public class MapPosVector {
    private final List<MapPos> items = new ArrayList<>();

    public MapPosVector() {
    }

    public long size() {
        return items.size();
    }

    public MapPos get(int i) {
        return items.get(i);
    }

    public void add(MapPos pos) {
        items.add(pos);
    }

    public void delete() {
        items.clear();
    }
}
