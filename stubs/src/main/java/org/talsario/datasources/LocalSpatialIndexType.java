/* Stand-in for the map renderer (native map SDK): accepted and ignored, the stand-in searches linearly. */
package org.talsario.datasources;

public enum LocalSpatialIndexType {
    LOCAL_SPATIAL_INDEX_TYPE_NULL,
    LOCAL_SPATIAL_INDEX_TYPE_KDTREE
}
