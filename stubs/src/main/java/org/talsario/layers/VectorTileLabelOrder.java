/* Stand-in for the map renderer (native map SDK): a layer holding what the app sets. */
package org.talsario.layers;

public enum VectorTileLabelOrder {
    VECTOR_TILE_LABEL_ORDER_LAST
}
