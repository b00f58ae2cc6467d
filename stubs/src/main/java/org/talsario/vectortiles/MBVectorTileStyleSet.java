/* Stand-in for the map renderer (native map SDK): holds the style set bytes; the stand-in draws no tiles. */
package org.talsario.vectortiles;

import org.talsario.wrappedcommons.UnsignedCharVector;

public class MBVectorTileStyleSet {
    private final UnsignedCharVector data;

    public MBVectorTileStyleSet(UnsignedCharVector data) {
        this.data = data;
    }
}
