/* Stand-in for the map renderer (native map SDK): the map view's options, held as set. */
package org.talsario.components;

import org.talsario.core.MapBounds;
import org.talsario.core.MapRange;
import org.talsario.core.ScreenPos;
import org.talsario.graphics.Bitmap;
import org.talsario.projections.Projection;

/**
 * The getters without an app caller are read by the stand-in's map view.
 */
public class Options {
    private final Projection baseProjection;
    private volatile MapRange zoomRange = new MapRange(0, 24);
    private volatile MapRange tiltRange = new MapRange(30, 90);
    private volatile boolean rotatable = true;
    private volatile boolean kineticRotation;
    private volatile MapBounds panBounds;
    private volatile PanningMode panningMode;
    private volatile int fieldOfViewY = 70;
    private volatile int envelopeThreadPoolSize = 1;
    private volatile int tileThreadPoolSize = 1;
    private volatile Bitmap watermarkBitmap;
    private volatile int watermarkPaddingX;
    private volatile int watermarkPaddingY;
    private volatile float watermarkScale = 1;
    private volatile ScreenPos focusPointOffset = new ScreenPos(0, 0);

    public Options(Projection baseProjection) {
        this.baseProjection = baseProjection;
    }

    public Projection getBaseProjection() {
        return baseProjection;
    }

    public MapRange getZoomRange() {
        return zoomRange;
    }

    public void setZoomRange(MapRange zoomRange) {
        this.zoomRange = zoomRange;
    }

    public MapRange getTiltRange() {
        return tiltRange;
    }

    public void setTiltRange(MapRange tiltRange) {
        this.tiltRange = tiltRange;
    }

    public void setRotatable(boolean rotatable) {
        this.rotatable = rotatable;
    }

    public void setKineticRotation(boolean kineticRotation) {
        this.kineticRotation = kineticRotation;
    }

    public MapBounds getPanBounds() {
        return panBounds;
    }

    public void setPanBounds(MapBounds panBounds) {
        this.panBounds = panBounds;
    }

    public void setPanningMode(PanningMode panningMode) {
        this.panningMode = panningMode;
    }

    public void setFieldOfViewY(int fieldOfViewY) {
        this.fieldOfViewY = fieldOfViewY;
    }

    public void setEnvelopeThreadPoolSize(int size) {
        this.envelopeThreadPoolSize = size;
    }

    public void setTileThreadPoolSize(int size) {
        this.tileThreadPoolSize = size;
    }

    public void setWatermarkBitmap(Bitmap watermarkBitmap) {
        this.watermarkBitmap = watermarkBitmap;
    }

    public void setWatermarkPadding(int x, int y) {
        this.watermarkPaddingX = x;
        this.watermarkPaddingY = y;
    }

    public void setWatermarkScale(float watermarkScale) {
        this.watermarkScale = watermarkScale;
    }

    public ScreenPos getFocusPointOffset() {
        return focusPointOffset;
    }

    public void setFocusPointOffset(ScreenPos focusPointOffset) {
        this.focusPointOffset = focusPointOffset;
    }
}
