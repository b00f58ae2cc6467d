package org.ixtero.data;

/**
 * Accumulates weighted path length data for calculating the expected path lengths of a graph.
 *
 */
public class DoublePathAccumulator extends AbstractPathAccumulator<Double> {

	/**
	 * A double, so fractional edge weights add without rounding.
	 */
	private double sum = 0;		// Sum of path lengths that have been accumulated.
	private double max = 0;

	public DoublePathAccumulator() {
	}

	/**
	 * Resets internal state in a weighted path accumulator.
	 */
	public void reset() {
		// Clears the count as well, ready for the next source.
		super.reset();
		sum = 0;
		max = 0;
	}

	/**
	 * Adds the argument to the currently accumulated length.
	 *
	 * @param partial
	 */
	public void add(Double partial) {
		count++;
		sum += partial;
		if( max < partial ) {
			max = partial;
		}
	}

	public Double getSum() {
		return sum;
	}

	/**
	 * Gets the average path length accumulated so far, over the
	 * destinations that were reached.
	 */
	@Override
	public double average() {
		// Throws rather than return NaN when no paths were added.
		if( getCount() == 0 ) {
			throw new IllegalStateException("No shortest path lengths accumulated in this instance.");
		}
		// Already floating division: sum 7.0 over count 2 gives 3.5.
		return getSum() / getCount();
	}
}
