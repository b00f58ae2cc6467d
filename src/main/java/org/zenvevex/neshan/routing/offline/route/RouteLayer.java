/*
 * Adapts one parsed route segment to the RouteSegment interface for map drawing. setPath turns the
 * point list into five Line objects over the same path, each with its own colour and width, and
 * the interface getters hand these out. Text, icon index and markers are set separately. Every
 * Line getter returns null until setPath runs. Details, travel time and headway are fixed at null,
 * 0 and 0.
 */
package org.zenvevex.neshan.routing.offline.route;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.List;

import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.routing.cache.PriceLabels;
import org.zenvevex.neshan.routing.instruction.RouteSegment;
import org.talsario.core.MapPos;
import org.talsario.graphics.Color;
import org.talsario.styles.LineStyle;
import org.talsario.styles.LineStyleBuilder;
import org.talsario.vectorelements.Line;
import org.talsario.vectorelements.Marker;
import org.talsario.wrappedcommons.MapPosVector;

public class RouteLayer implements RouteSegment {
    private final Context context;
    private int iconIndex;
    private String text;
    private Line thinLineOne = null, thickLineOne = null,
            thinLineTwo = null, thickLineTwo = null;
    private Line mainLine;
    private List<Marker> markers;

    public void setMarkers(List<Marker> markers) {
        this.markers = markers;
    }

    /**
     * Each entry's first two values become MapPos x and y, so an entry with fewer values throws.
     * All five lines share one MapPosVector.
     */
    public void setPath(List<Double[]> pp) {
        MapPosVector path = new MapPosVector();
        for (Double[] p : pp)
            path.add(new MapPos(p[0], p[1]));
        // The main line uses the public overload's fixed width of 4; the other four use widths 6
        // and 8.
        mainLine = new Line(path, createLineStyle(-1610183437));
        thinLineOne = new Line(path, createLineStyle(-16259841, 6));
        thickLineOne = new Line(path, createLineStyle(-16343375, 8));
        thinLineTwo = new Line(path, createLineStyle(-9415937, 6));
        thickLineTwo = new Line(path, createLineStyle(-13293690, 8));
    }

    public LineStyle createLineStyle(int color) {
        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        lineStyleBuilder.setColor(new Color(color));
        lineStyleBuilder.setWidth(4);
        lineStyleBuilder.setStretchFactor(0);
        return lineStyleBuilder.buildStyle();
    }

    private LineStyle createLineStyle(int color, float width) {
        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        lineStyleBuilder.setColor(new Color(color));
        lineStyleBuilder.setWidth(width);
        lineStyleBuilder.setStretchFactor(0);
        return lineStyleBuilder.buildStyle();
    }

    public RouteLayer(Context c) {
        context = c;
    }

    public void setIconIndex(int index) {
        iconIndex = index;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public List<Marker> getMarkers() {
        return markers;
    }

    @Override
    public Line getLine() {
        return mainLine;
    }


    /**
     * Maps iconIndex through the instruction_direction_icon_new array and falls back to
     * ic_straight when that slot holds no resource. The TypedArray is recycled before returning,
     * after the id has been read.
     */
    @Override
    public int getIconResId() {
        TypedArray arr = context.getResources().obtainTypedArray(R.array.instruction_direction_icon_new);
        int index = arr.getResourceId(iconIndex, R.drawable.ic_straight);
        arr.recycle();
        return index;
    }

    @Override
    public String getDescription() {
        return text;
    }

    /**
     * Taken from the theme_color resource, independent of the line styles.
     */
    @Override
    public int getColor() {
        return context.getResources().getColor(R.color.theme_color);
    }

    /**
     * previous and walk return the width-6 lines; next and overlay return the width-8 lines.
     */
    @Override
    public Line getPreviousLine() {
        return thinLineOne;
    }

    @Override
    public Line getNextLine() {
        return thickLineOne;
    }

    @Override
    public Line getWalkLine() {
        return thinLineTwo;
    }

    @Override
    public Line getOverlayLine() {
        return thickLineTwo;
    }

    @Override
    public List<PriceLabels.PriceLabel> getDetails() {
        return null;
    }

    @Override
    public double getTravelTime() {
        return 0;
    }

    @Override
    public int getHeadway() {
        return 0;
    }
}
