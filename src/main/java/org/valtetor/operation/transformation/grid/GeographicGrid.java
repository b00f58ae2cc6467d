/*
 * Holds a regular latitude/longitude grid of value vectors and returns bilinearly interpolated
 * vectors at a point. The no-argument constructor sets no fields, so the grid data must be filled
 * in before interpolate is called.
 */
package org.valtetor.operation.transformation.grid;

import org.valtetor.common.Extent;
import org.valtetor.common.OutOfExtentException;

public class GeographicGrid {

    protected int rows;

    protected int columns;

    protected Extent bounds;

    protected double westLon;

    protected double eastLon;

    protected double northLat;

    protected double southLat;

    protected double lonSpan;

    protected double lonStep;

    protected double latStep;

    protected int valuesPerPoint;

    /**
     * Indexed as [row][column][component], with rows counted from northLat and columns from
     * westLon.
     */
    protected double[][][] values;

    int scale = 1;

    protected GeographicGrid() {
    }

    /**
     * Bilinearly interpolates the grid values at the given position.
     */
    public double[] interpolate(double lat, double lon) throws OutOfExtentException {
        if (!this.bounds.contains(lat, lon))
            throw new OutOfExtentException(new double[] { lat, lon }, this.bounds);
        // wrap longitudes west of the grid origin
        if (lon < this.westLon)
            lon += this.lonSpan;
        // The column index is the floor of the step count and lonFrac is the remainder in [0, 1):
        // with westLon 0, lonStep 0.5 and lon 1.2, the index is 2 and the fraction is 0.4.
        int lonIndex = (int)Math.floor((lon - this.westLon) / this.lonStep);
        double lonFrac = (lon - this.westLon) / this.lonStep - lonIndex;
        // Row offsets are measured from northLat, so latitudes south of it give a non-negative
        // index only when latStep is negative.
        int latIndex = (int)Math.floor((lat - this.northLat) / this.latStep);
        double latFrac = (lat - this.northLat) / this.latStep - latIndex;
        double[] result = new double[this.valuesPerPoint];
        for (int i = 0; i < this.valuesPerPoint; i++) {
            double v0 = this.values[latIndex][lonIndex][i];
            // On the last row or column, the next neighbour is clamped to the same cell, so edge
            // points reuse their own values.
            double v1 = this.values[(latIndex < this.rows - 1) ? (latIndex + 1)
                    : latIndex][lonIndex][i];
            double v2 = this.values[latIndex][(lonIndex < this.columns - 1)
                    ? (lonIndex + 1) : lonIndex][i];
            double v3 = this.values[(latIndex < this.rows - 1) ? (latIndex + 1)
                    : latIndex][(lonIndex < this.columns - 1) ? (lonIndex + 1)
                            : lonIndex][i];
            // The four weights sum to 1: with lonFrac 0.4 and latFrac 0, the result is 0.6·v0 +
            // 0.4·v2.
            result[i] = (1 - lonFrac) * (1 - latFrac) * v0
                    + (1 - lonFrac) * latFrac * v1 + (1 - latFrac) * lonFrac
                            * v2 + lonFrac * latFrac * v3;
        }
        return result;
    }

    @Override
    public String toString() {
        return "Geographic grid (westLon=" + this.westLon + " northLat="
                + this.northLat + " eastLon=" + this.eastLon + " southLat="
                + this.southLat + " Column[" + this.columns + "]" + " Row["
                + this.rows + "]" + ")";
    }

}
