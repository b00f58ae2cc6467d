/* Stand-in for the map renderer (native map SDK): a data source holding what the app gives it. */
package org.talsario.datasources;

import org.talsario.graphics.Bitmap;
import org.talsario.projections.Projection;
import org.talsario.wrappedcommons.MapPosVector;
import org.talsario.wrappedcommons.ScreenPosVector;

/**
 * A bitmap laid over the map, its control points given in map and bitmap coordinates.
 */
public class BitmapOverlayRasterTileDataSource extends TileDataSource {
    private final Bitmap bitmap;
    private final Projection projection;
    private final MapPosVector mapPoses;
    private final ScreenPosVector bitmapPoses;

    public BitmapOverlayRasterTileDataSource(int minZoom, int maxZoom, Bitmap bitmap, Projection projection,
                                             MapPosVector mapPoses, ScreenPosVector bitmapPoses) {
        super(minZoom, maxZoom);
        this.bitmap = bitmap;
        this.projection = projection;
        this.mapPoses = mapPoses;
        this.bitmapPoses = bitmapPoses;
    }
}
