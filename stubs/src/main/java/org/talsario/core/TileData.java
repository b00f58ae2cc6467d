/* Stand-in for the map renderer (native map SDK): a plain Java holder. */
package org.talsario.core;

import org.talsario.wrappedcommons.UnsignedCharVector;

public class TileData {
    private final UnsignedCharVector data;
    private boolean replaceWithParent;
    private long maxAge = -1;

    public TileData(UnsignedCharVector data) {
        this.data = data;
    }

    public UnsignedCharVector getData() {
        return data;
    }

    public boolean isReplaceWithParent() {
        return replaceWithParent;
    }

    public void setReplaceWithParent(boolean replaceWithParent) {
        this.replaceWithParent = replaceWithParent;
    }

    public void setMaxAge(long maxAge) {
        this.maxAge = maxAge;
    }
}
