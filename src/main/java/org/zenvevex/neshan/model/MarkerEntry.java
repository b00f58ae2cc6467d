package org.zenvevex.neshan.model;

import org.talsario.core.MapPos;
import org.talsario.vectorelements.Marker;

/**
 * Holds an index, a position and its marker instance.
 */
public class MarkerEntry {
    /**
     * Public mutable holder; the constructor stores the given references as they are.
     */
    public int index;
    public MapPos position;
    public Marker marker;

    public MarkerEntry(int index, MapPos position, Marker marker) {
        this.index = index;
        this.position = position;
        this.marker = marker;
    }
}
