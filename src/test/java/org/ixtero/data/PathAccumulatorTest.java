/*
 * Checks both path accumulators: adds raise the count and the sum, and average divides one by the
 * other (7 / 2 = 3.5, 3.5 / 2 = 1.75).
 */
package org.ixtero.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PathAccumulatorTest {

    @Test
    public void averagesPathLengthsAndRefusesAnEmptyAverage() {
        IntPathAccumulator lengths = new IntPathAccumulator();
        lengths.add(3);
        lengths.add(4);
        assertEquals(2, lengths.getCount());
        assertEquals(7, (int) lengths.getSum());
        assertEquals(3.5, lengths.average(), 0);

        DoublePathAccumulator distances = new DoublePathAccumulator();
        distances.add(1.5);
        distances.add(2.0);
        assertEquals(3.5, distances.getSum(), 0);
        assertEquals(1.75, distances.average(), 0);

        // With no values left after reset, average must throw IllegalStateException rather than
        // return a number.
        distances.reset();
        try {
            distances.average();
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
