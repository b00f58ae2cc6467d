/*
 * Subclasses GeographicGrid as a 2 x 2 grid with one value per point by setting its fields
 * directly. It checks one bilinear interpolation inside the extent, and that a point the bounds
 * predicate refuses raises OutOfExtentException.
 */
package org.valtetor.operation.transformation.grid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.valtetor.common.OutOfExtentException;

public class GeographicGridTest {

    /** 2 x 2 grid from 36N 50E, one degree apart: rows go south, so the row step is -1. */
    private static class Grid extends GeographicGrid {
        Grid() {
            rows = 2;
            columns = 2;
            westLon = 50;
            northLat = 36;
            lonStep = 1;
            latStep = -1;
            valuesPerPoint = 1;
            // Indexed [row][column][value]: row 0 lies at latitude 36 and column 0 at longitude
            // 50, so 20 sits at 35N 50E.
            values = new double[][][] {{{0}, {10}}, {{20}, {30}}};
            bounds = (lat, lon) -> lat >= 35 && lat <= 36 && lon >= 50 && lon <= 51;
        }
    }

    @Test
    public void interpolatesInsideTheExtentOnly() throws OutOfExtentException {
        // 35.5 is half a row south of 36 and 50.25 a quarter column east of 50, so the west
        // corners weigh 0.5 x 0.75 and the east corners 0.5 x 0.25.
        Grid grid = new Grid();
        // 0.375 * 0 + 0.375 * 20 + 0.125 * 10 + 0.125 * 30
        assertArrayEquals(new double[] {12.5}, grid.interpolate(35.5, 50.25), 1e-12);
        try {
            grid.interpolate(40, 50);
            fail();
        } catch (OutOfExtentException expected) {
        }
    }
}
