/* Stand-in for the map renderer (native map SDK): holds the style set and parameters; the stand-in decodes no tiles. */
package org.talsario.vectortiles;

import java.util.HashMap;
import java.util.Map;

public class MBVectorTileDecoder {
    private final MBVectorTileStyleSet styleSet;
    private final Map<String, String> styleParameters = new HashMap<>();

    public MBVectorTileDecoder(MBVectorTileStyleSet styleSet) {
        this.styleSet = styleSet;
    }

    public synchronized void setStyleParameter(String name, String value) {
        styleParameters.put(name, value);
    }
}
