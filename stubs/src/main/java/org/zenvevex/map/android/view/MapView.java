/*
 * Stand-in for the map renderer's view (the native OpenGL map SDK is not rebuilt). A plain Android View that keeps
 * the camera and the layers, converts between map and screen positions, hands touches to the app as the SDK does,
 * and draws the vector elements of its visible vector layers as plain shapes (no tiles).
 */
package org.zenvevex.map.android.view;

import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import org.talsario.components.Options;
import org.talsario.core.MapBounds;
import org.talsario.core.MapPos;
import org.talsario.core.MapRange;
import org.talsario.core.ScreenBounds;
import org.talsario.core.ScreenPos;
import org.talsario.datasources.LocalVectorDataSource;
import org.talsario.graphics.Bitmap;
import org.talsario.graphics.Color;
import org.talsario.layers.Layer;
import org.talsario.layers.Layers;
import org.talsario.layers.VectorLayer;
import org.talsario.projections.Projection;
import org.talsario.styles.MarkerStyle;
import org.talsario.styles.Style;
import org.talsario.styles.SwigHeap;
import org.talsario.utils.AssetUtils;
import org.talsario.utils.BitmapUtils;
import org.talsario.vectorelements.Line;
import org.talsario.vectorelements.Marker;
import org.talsario.vectorelements.Point;
import org.talsario.vectorelements.Polygon;
import org.talsario.vectorelements.VectorElement;
import org.talsario.wrappedcommons.VectorElementVector;
import org.zenvevex.map.overlay.ElementFilter;
import org.zenvevex.map.overlay.MapTouchListener;

/**
 * Camera: top-down; the focus position is drawn at the view centre moved by the focus point offset
 * (x right, y up), at 256 * density * 2^zoom pixels per 2 * PI * R map units; rotation turns the map
 * counter-clockwise on screen; tilt is kept but not drawn. Every camera change applies at once (durations are
 * ignored) and is reported to the map-moved listener.
 */
public class MapView extends View {
    public static final Projection projection = new Projection();
    public static final Projection PROJECTION = projection;
    public static final Projection BASE_PROJECTION = projection;
    public static final Projection instance = projection;

    private static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137.0;

    public interface OnMapClickListener {
        boolean onMapClick(MapPos mapPos, MapView mapView);
    }

    public interface OnTapListener {
        boolean onTap(MapPos mapPos, MapView mapView);
    }

    public interface OnMapMovedListener {
        void onMapMoved(MapView mapView);
    }

    private final Layers layers = new Layers();
    private final Options options = new Options(projection);
    private final GestureDetector gestureDetector;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private MapPos focusPos = new MapPos(0, 0);
    private float zoom;
    private float rotation;
    private float tilt = 90;

    private volatile OnMapClickListener tapListener;
    private volatile OnMapClickListener longPressListener;
    private volatile OnMapMovedListener mapMovedListener;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        AssetUtils.init(context);
        gestureDetector = new GestureDetector(context, new Gestures());
    }

    public Layers getLayers() {
        return layers;
    }

    public Options getOptions() {
        return options;
    }

    public void setOnTapListener(OnMapClickListener listener) {
        tapListener = listener;
    }

    public void setOnTapListener(OnTapListener listener) {
        tapListener = listener == null ? null : listener::onTap;
    }

    public void setOnLongPressListener(OnMapClickListener listener) {
        longPressListener = listener;
    }

    public void setOnMapMovedListener(OnMapMovedListener listener) {
        mapMovedListener = listener;
    }

    // ---- camera

    public synchronized MapPos getFocusPos() {
        return focusPos;
    }

    public synchronized float getZoom() {
        return zoom;
    }

    public synchronized float getMapRotation() {
        return rotation;
    }

    public void setFocusPos(MapPos pos, float duration) {
        synchronized (this) {
            focusPos = pos;
        }
        moved();
    }

    public void setZoom(float zoom, float duration) {
        synchronized (this) {
            this.zoom = clamp(zoom, options.getZoomRange());
        }
        moved();
    }

    public void zoom(float delta, float duration) {
        synchronized (this) {
            zoom = clamp(zoom + delta, options.getZoomRange());
        }
        moved();
    }

    public void setMapRotation(float rotation, float duration) {
        synchronized (this) {
            this.rotation = rotation;
        }
        moved();
    }

    public void setTilt(float tilt, float duration) {
        synchronized (this) {
            this.tilt = clamp(tilt, options.getTiltRange());
        }
        moved();
    }

    public void setFocusPosAndZoom(MapPos pos, float zoom, float duration) {
        synchronized (this) {
            focusPos = pos;
            this.zoom = clamp(zoom, options.getZoomRange());
        }
        moved();
    }

    public void moveTo(MapPos pos, float zoom, float duration) {
        setFocusPosAndZoom(pos, zoom, duration);
    }

    public void moveToPosition(MapPos pos, float zoom, float duration) {
        setFocusPosAndZoom(pos, zoom, duration);
    }

    public void animateTo(MapPos pos, float zoom, float duration) {
        setFocusPosAndZoom(pos, zoom, duration);
    }

    public void moveCamera(MapPos pos, float zoom, float duration) {
        setFocusPosAndZoom(pos, zoom, duration);
    }

    public void moveToFitBounds(MapBounds bounds, ScreenBounds screenBounds, boolean integerZoom, float duration) {
        moveToFitBounds(bounds, screenBounds, integerZoom, false, false, duration);
    }

    /**
     * Zooms so that the map bounds fit the screen bounds and puts the centre of the one on the centre of the other.
     * Before the view is laid out it only centres the map bounds on the focus point.
     */
    public void moveToFitBounds(MapBounds bounds, ScreenBounds screenBounds, boolean integerZoom,
                                boolean resetRotation, boolean resetTilt, float duration) {
        MapPos center = new MapPos((bounds.getMin().getX() + bounds.getMax().getX()) / 2,
                (bounds.getMin().getY() + bounds.getMax().getY()) / 2);
        synchronized (this) {
            if (resetRotation) {
                rotation = 0;
            }
            if (resetTilt) {
                tilt = clamp(90, options.getTiltRange());
            }
            focusPos = center;
            if (getWidth() > 0 && getHeight() > 0) {
                float sw = screenBounds.getMax().getX() - screenBounds.getMin().getX();
                float sh = screenBounds.getMax().getY() - screenBounds.getMin().getY();
                double bw = bounds.getMax().getX() - bounds.getMin().getX();
                double bh = bounds.getMax().getY() - bounds.getMin().getY();
                double fit = Math.min(sw / bw, sh / bh) * EARTH_CIRCUMFERENCE / (256 * density());
                float z = (float) (Math.log(fit) / Math.log(2));
                zoom = clamp(integerZoom ? (float) Math.floor(z) : z, options.getZoomRange());
                MapPos shown = screenToMap(new ScreenPos((screenBounds.getMin().getX() + screenBounds.getMax().getX()) / 2,
                        (screenBounds.getMin().getY() + screenBounds.getMax().getY()) / 2));
                focusPos = new MapPos(2 * center.getX() - shown.getX(), 2 * center.getY() - shown.getY());
            }
        }
        moved();
    }

    /** Where the map position is drawn on this view, in pixels. */
    public synchronized ScreenPos mapToScreen(MapPos pos) {
        double s = scale();
        double dx = (pos.getX() - focusPos.getX()) * s;
        double dy = (pos.getY() - focusPos.getY()) * s;
        double r = Math.toRadians(rotation);
        double rx = dx * Math.cos(r) - dy * Math.sin(r);
        double ry = dx * Math.sin(r) + dy * Math.cos(r);
        ScreenPos f = focusScreenPos();
        return new ScreenPos((float) (f.getX() + rx), (float) (f.getY() - ry));
    }

    /** The map position drawn at the pixel; the inverse of mapToScreen. */
    public synchronized MapPos screenToMap(ScreenPos screenPos) {
        double s = scale();
        ScreenPos f = focusScreenPos();
        double rx = screenPos.getX() - f.getX();
        double ry = f.getY() - screenPos.getY();
        double r = Math.toRadians(rotation);
        double dx = rx * Math.cos(r) + ry * Math.sin(r);
        double dy = -rx * Math.sin(r) + ry * Math.cos(r);
        return new MapPos(focusPos.getX() + dx / s, focusPos.getY() + dy / s);
    }

    private double scale() {
        return 256 * density() * Math.pow(2, zoom) / EARTH_CIRCUMFERENCE;
    }

    private float density() {
        return getResources().getDisplayMetrics().density;
    }

    private ScreenPos focusScreenPos() {
        ScreenPos offset = options.getFocusPointOffset();
        return new ScreenPos(getWidth() / 2f + offset.getX(), getHeight() / 2f - offset.getY());
    }

    private static float clamp(float value, MapRange range) {
        return Math.max(range.getMin(), Math.min(range.getMax(), value));
    }

    private void moved() {
        postInvalidate();
        OnMapMovedListener listener = mapMovedListener;
        if (listener != null) {
            listener.onMapMoved(this);
        }
    }

    // ---- touches

    /**
     * Each event goes first to the data sources of the shown vector layers that listen to touches (top layer first);
     * one that takes it ends it. Otherwise a tap, long press or drag is recognised.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        List<Layer> all = layers.getAll();
        for (int i = all.size() - 1; i >= 0; i--) {
            LocalVectorDataSource dataSource = shownDataSource(all.get(i));
            if (dataSource instanceof MapTouchListener && ((MapTouchListener) dataSource).onTouch(event, this)) {
                return true;
            }
        }
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private LocalVectorDataSource shownDataSource(Layer layer) {
        if (!(layer instanceof VectorLayer) || !layer.isVisible()) {
            return null;
        }
        MapRange range = layer.getVisibleZoomRange();
        float z = getZoom();
        return z >= range.getMin() && z < range.getMax() ? ((VectorLayer) layer).getDataSource() : null;
    }

    /**
     * The elements under the tap, top first, go to their data source's filter until one accepts; else the tap
     * listener gets the position.
     */
    private void tap(float x, float y) {
        List<Layer> all = layers.getAll();
        for (int i = all.size() - 1; i >= 0; i--) {
            LocalVectorDataSource dataSource = shownDataSource(all.get(i));
            if (dataSource instanceof ElementFilter) {
                VectorElementVector elements = dataSource.getAll();
                for (int j = (int) elements.size() - 1; j >= 0; j--) {
                    VectorElement element = elements.get(j);
                    if (element.isVisible() && hits(element, x, y) && ((ElementFilter) dataSource).accept(element)) {
                        return;
                    }
                }
            }
        }
        OnMapClickListener listener = tapListener;
        if (listener != null) {
            listener.onMapClick(screenToMap(new ScreenPos(x, y)), this);
        }
    }

    private boolean hits(VectorElement element, float x, float y) {
        if (element instanceof Marker) {
            return markerRect((Marker) element).contains(x, y);
        }
        if (element instanceof Point) {
            ScreenPos p = mapToScreen(element.getGeometry().getCenterPos());
            return Math.hypot(x - p.getX(), y - p.getY()) <= size(((Point) element).getStyle(), "Size", 20) / 2;
        }
        if (element instanceof Line) {
            List<ScreenPos> points = screenPoints(element);
            float halfWidth = size(((Line) element).getStyle(), "Width", 12) / 2;
            for (int i = 1; i < points.size(); i++) {
                if (segmentDistance(x, y, points.get(i - 1), points.get(i)) <= halfWidth) {
                    return true;
                }
            }
            return false;
        }
        if (element instanceof Polygon) {
            boolean inside = false;
            List<ScreenPos> ring = screenPoints(element);
            for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
                ScreenPos a = ring.get(i), b = ring.get(j);
                if ((a.getY() > y) != (b.getY() > y)
                        && x < (b.getX() - a.getX()) * (y - a.getY()) / (b.getY() - a.getY()) + a.getX()) {
                    inside = !inside;
                }
            }
            return inside;
        }
        return false;
    }

    /** A marker's image: its size in dp wide, its bitmap's proportions, centred above its position. */
    private RectF markerRect(Marker marker) {
        MarkerStyle style = marker.getStyle();
        Bitmap bitmap = style == null ? null : style.getBitmap();
        float w = size(style, "Size", 20);
        float h = bitmap == null || bitmap.getWidth() == 0 ? w : w * bitmap.getHeight() / bitmap.getWidth();
        ScreenPos p = mapToScreen(marker.getGeometry().getCenterPos());
        return new RectF(p.getX() - w / 2, p.getY() - h, p.getX() + w / 2, p.getY());
    }

    /** A style's size property in pixels. */
    private float size(Style style, String property, float defaultDp) {
        float dp = style == null ? defaultDp : SwigHeap.value(Style.getCPtr(style), property, defaultDp);
        return dp * density();
    }

    private List<ScreenPos> screenPoints(VectorElement element) {
        List<ScreenPos> points = new java.util.ArrayList<>();
        for (MapPos pos : element.getGeometry().getPosList()) {
            points.add(mapToScreen(pos));
        }
        return points;
    }

    private static double segmentDistance(float x, float y, ScreenPos a, ScreenPos b) {
        double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.getX()) * dx + (y - a.getY()) * dy) / len2));
        return Math.hypot(x - (a.getX() + t * dx), y - (a.getY() + t * dy));
    }

    private class Gestures implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            tap(e.getX(), e.getY());
            return true;
        }

        /** The map follows the finger; it stays within the pan bounds when they are set. */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            synchronized (MapView.this) {
                ScreenPos f = focusScreenPos();
                MapPos pos = screenToMap(new ScreenPos(f.getX() + distanceX, f.getY() + distanceY));
                MapBounds bounds = options.getPanBounds();
                if (bounds != null) {
                    pos = new MapPos(Math.max(bounds.getMin().getX(), Math.min(bounds.getMax().getX(), pos.getX())),
                            Math.max(bounds.getMin().getY(), Math.min(bounds.getMax().getY(), pos.getY())));
                }
                focusPos = pos;
            }
            moved();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            OnMapClickListener listener = longPressListener;
            if (listener != null) {
                listener.onMapClick(screenToMap(new ScreenPos(e.getX(), e.getY())), MapView.this);
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    }

    // ---- drawing: plain shapes in the styles' colours, bottom layer first

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFF2EFE9);
        for (Layer layer : layers.getAll()) {
            LocalVectorDataSource dataSource = shownDataSource(layer);
            VectorElementVector elements = dataSource == null ? new VectorElementVector() : dataSource.getAll();
            for (int i = 0; i < elements.size(); i++) {
                if (elements.get(i).isVisible()) {
                    draw(canvas, elements.get(i));
                }
            }
        }
    }

    private void draw(Canvas canvas, VectorElement element) {
        if (element instanceof Marker) {
            MarkerStyle style = ((Marker) element).getStyle();
            Bitmap bitmap = style == null ? null : style.getBitmap();
            RectF rect = markerRect((Marker) element);
            if (bitmap != null) {
                canvas.drawBitmap(BitmapUtils.createAndroidBitmapFromBitmap(bitmap), null, rect, null);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(argb(style));
                canvas.drawOval(rect, paint);
            }
        } else if (element instanceof Point) {
            ScreenPos p = mapToScreen(element.getGeometry().getCenterPos());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(argb(((Point) element).getStyle()));
            canvas.drawCircle(p.getX(), p.getY(), size(((Point) element).getStyle(), "Size", 20) / 2, paint);
        } else if (element instanceof Line || element instanceof Polygon) {
            Path path = new Path();
            List<ScreenPos> points = screenPoints(element);
            for (int i = 0; i < points.size(); i++) {
                if (i == 0) {
                    path.moveTo(points.get(i).getX(), points.get(i).getY());
                } else {
                    path.lineTo(points.get(i).getX(), points.get(i).getY());
                }
            }
            boolean line = element instanceof Line;
            Style style = line ? ((Line) element).getStyle() : ((Polygon) element).getStyle();
            paint.setStyle(line ? Paint.Style.STROKE : Paint.Style.FILL);
            paint.setStrokeWidth(line ? size(style, "Width", 12) : 0);
            paint.setColor(argb(style));
            if (!line) {
                path.close();
            }
            canvas.drawPath(path, paint);
        }
    }

    private static int argb(Style style) {
        if (style == null) {
            return 0xFF000000;
        }
        Color c = style.getColor();
        return android.graphics.Color.argb(c.getA(), c.getR(), c.getG(), c.getB());
    }
}
