/*
 * Lets the user measure a path length or an enclosed area on the map by collecting points into the
 * points list, starting from the x/y position passed in the arguments. The add button records the
 * map's focus position, undo drops the last point and redraws the rest, and the mode button
 * switches between summing segment lengths and computing a polygon area. Every change to points or
 * to lineMode ends in updateMeasureText, which picks the line or area calculation and writes the
 * result into the title. bindViews must run first in onCreateView because it creates the list and
 * finds the views the later steps use.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.BaseBottomSheetFragment;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.util.FontManager;
import org.zenvevex.neshan.util.MapLayers;
import org.zenvevex.neshan.util.StringUtils;
import org.talsario.core.MapPos;

public class MeasureFragment extends BaseBottomSheetFragment {
    public static float FIRST_PEEK_HEIGHT = 114;

    private TextView titleView;
    private ImageButton addButton, undoButton, modeButton;
    /**
     * ARGB colour for the area polygon; the high byte 0xBB makes it partly transparent.
     */
    private final int lineColor = 0xBBFFBA7A;
    /**
     * True while the total line length is shown and false while the polygon area is shown; add and
     * undo also check it to decide whether to redraw the polygon.
     */
    private boolean lineMode = true;
    private ArrayList<MapPos> points;

    public MeasureFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.measure_detail, container, false);

        bindViews(view);
        styleViews(view);
        // Needs the "x" and "y" double arguments and records the first point, so the list already
        // holds one point before any button is pressed.
        showInitialPoint();
        bindListeners();
        // Clears the host's pending flag once this sheet's view exists.
        if (getActivity() != null && getActivity() instanceof MainActivity2)
            ((MainActivity2) getActivity()).detailRequestPending = false;
        return view;
    }

    private void bindListeners() {
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCurrentPoint();
            }
        });
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getFloatMapFragment() == null || getMapView() == null)
                    return;
                getFloatMapFragment().clearPin();
                getMapView().moveTo(points.get(points.size() - 1), getMapView().getZoom(), 0.3f);
                points.remove(points.size() - 1);
                updateMeasureText();
                for (MapPos p : points)
                    addPoint(p, false);
                // Hides undo once one point is left, so the starting point cannot be removed this
                // way.
                if (points.size() < 2) {
                    undoButton.setVisibility(View.GONE);
                }
                // An area needs three points, so below that the fragment falls back to line mode,
                // hides the toggle, removes the polygon and resets the icon; for example, undoing
                // from 3 to 2 points turns an area readout back into a line length.
                if (points.size() < 3) {
                    modeButton.setVisibility(View.GONE);
                    modeButton.setImageResource(R.drawable.ic_measure_square_white_24dp);
                    getFloatMapFragment().clearPolygon();
                    lineMode = true;
                    updateMeasureText();
                } else if (!lineMode) {
                    getFloatMapFragment().showPolygon(MapLayers.createPolygon(lineColor, 3.2f, points.toArray(new MapPos[points.size()])));
                }
            }
        });
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getFloatMapFragment() == null)
                    return;
                // Switching to area mode draws the polygon from the current points and shows the
                // line icon as the next choice; switching back removes the polygon and restores
                // the square icon.
                if (lineMode) {
                    modeButton.setImageResource(R.drawable.ic_measure_line_white_24dp);
                    getFloatMapFragment().showPolygon(MapLayers.createPolygon(lineColor, 3.2f, points.toArray(new MapPos[points.size()])));
                } else {
                    modeButton.setImageResource(R.drawable.ic_measure_square_white_24dp);
                    getFloatMapFragment().clearPolygon();
                }
                lineMode = !lineMode;
                updateMeasureText();
            }
        });
    }

    private void addCurrentPoint() {
        addPoint(getMapView().getFocusPos(), true);
        undoButton.setVisibility(View.VISIBLE);
        // Example: the starting point plus two added points gives a size of 3, enough for an area,
        // so the mode toggle appears.
        if (points.size() > 2)
            modeButton.setVisibility(View.VISIBLE);
        if (!lineMode) {
            getFloatMapFragment().showPolygon(MapLayers.createPolygon(lineColor, 3.2f, points.toArray(new MapPos[points.size()])));
        }
    }

    private void showInitialPoint() {
        final MapPos p = new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y"));
        addPoint(p, true);
        panToRandomNearby(p);
        ((MainActivity2)getActivity()).handleIntent(new Intent("SHOW_CENTER_SCREEN"));
        ((MainActivity2)getActivity()).handleIntent(new Intent("ACTIVE_INNER_CLOSE"));
    }

    /**
     * Pans, at the current zoom, to a position picked at random from MapLayers.bufferToPositions
     * around the start with 50f.
     */
    private void panToRandomNearby(MapPos start) {
        MapPos[] nearbySpots = MapLayers.bufferToPositions(start, 50f);
        // Picks one entry uniformly; an empty array would make nextInt throw.
        MapPos randomPos = nearbySpots[new Random().nextInt(nearbySpots.length)];
        getMapView().moveTo(randomPos, getMapView().getZoom(), 0.3f);
    }

    /**
     * With recordPoint false an existing point is only redrawn, not added to the list, which undo
     * relies on.
     */
    private void addPoint(MapPos p, boolean recordPoint) {
        if (recordPoint)
            points.add(p);
        getFloatMapFragment().addPin(p);
        getFloatMapFragment().addRoutePoint(p);
        updateMeasureText();
    }

    private void updateMeasureText() {
        if (lineMode)
            updateLineLength();
        else
            updateAreaText();
    }

    private void updateLineLength() {
        if (points.size() < 2) {
            titleView.setText("لطفا یک نقطه دیگر انتخاب کنید.");
            return;
        }
        double dist = 0d;
        // Sums consecutive segments only, without closing the loop: for A, B, C the total is AB +
        // BC.
        for (int i = 0; i < points.size() - 1; i++)
            dist += points.get(i).distanceFromPoint(points.get(i + 1));
        titleView.setText(String.format("طول خط: %s", StringUtils.formatLength(dist)));
    }

    private void updateAreaText() {
        if (points.size() < 3) {
            titleView.setText("لطفا یک نقطه دیگر انتخاب کنید.");
            return;
        }
        GeometryFactory gf = new GeometryFactory();
        // JTS needs a closed ring of at least four coordinates, which three points plus the
        // repeated first one supply.
        Polygon polygon = gf.createPolygon(buildPolygonCoordinates());
        // The area is planar, taken over the raw MapPos x/y values, and is formatted as an area.
        titleView.setText(String.format("مساحت: %sمربع", formatArea(polygon.getArea())));
    }

    private static String formatArea(double area) {
        // Example: 2,500,000 becomes 2.50 in kilometres, while 850.4 stays in metres as 850;
        // Locale.US keeps ASCII digits and a dot before toPersianDigits converts them.
        if (area >= 1000000d)
            return StringUtils.toPersianDigits(String.format(Locale.US, "%.2f کیلومتر ", area / 1000000d));
        return StringUtils.toPersianDigits(String.format(Locale.US, "%.0f متر ", area));
    }

    /**
     * Returns the points as coordinates, with the first point repeated at the end to close the polygon.
     */
    private Coordinate[] buildPolygonCoordinates() {
        // One extra slot holds the closing copy of the first point; updateAreaText only calls this
        // with at least three points.
        Coordinate[] coordinates = new Coordinate[points.size() + 1];
        for (int i = 0; i < points.size(); i++) {
            MapPos p = points.get(i);
            coordinates[i] = new Coordinate(p.getX(), p.getY());
        }
        MapPos p = points.get(0);
        coordinates[coordinates.length-1] = new Coordinate(p.getX(), p.getY());
        return coordinates;
    }

    private void styleViews(View view) {
        FontManager.applyFontToViews(getActivity(), (ViewGroup) view);
        ((MainActivity2)getActivity()).handleIntent(new Intent("HIDE_MENU"));
        titleView.setText("لطفا یک نقطه دیگر انتخاب کنید.");
        // mutate() gives each button its own background drawable, so the tint does not spread to
        // other views that share the same resource.
        addButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        undoButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        modeButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        modeButton.setImageResource(R.drawable.ic_measure_square_white_24dp);
    }

    private void bindViews(View view) {
        titleView = (TextView) view.findViewById(R.id.tvTitle);
        addButton = (ImageButton) view.findViewById(R.id.ibAdd);
        undoButton = (ImageButton) view.findViewById(R.id.ibUndo);
        modeButton = (ImageButton) view.findViewById(R.id.ibMode);
        // A fresh list is made each time the view is created, so points from an earlier view are
        // dropped.
        points = new ArrayList<>();
    }
}
