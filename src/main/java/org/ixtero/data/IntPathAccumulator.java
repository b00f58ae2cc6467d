package org.ixtero.data;

/**
 * Accumulates unweighted path length data for calculating the expected path lengths of a graph.
 *
 */
public class IntPathAccumulator extends AbstractPathAccumulator<Integer> {

	/**
	 * An int, so sums above Integer.MAX_VALUE wrap around.
	 */
	private int sum = 0;		// Sum of path lengths that have been accumulated.
	private int max = 0;

	/**
	 * Resets internal state in an unweighted path accumulator.
	 */
	public void reset() {
		// Clears the count too, so the accumulator can serve the next source.
		super.reset();
		sum = 0;
		max = 0;
	}

	/**
	 * Adds the argument to the currently accumulated length.
	 *
	 * @param partial
	 */
	public void add(Integer partial) {
		count++;
		sum += partial;
		if( max < partial ) {
			max = partial;
		}
	}

	public Integer getSum() {
		return sum;
	}

	/**
	 * Gets the average path length accumulated so far, over the
	 * destinations that were reached.
	 */
	@Override
	public double average() {
		// An empty accumulator throws instead of returning 0 / 0.
		if( getCount() == 0 ) {
			throw new IllegalStateException("No shortest path lengths accumulated in this instance.");
		}
		// The cast avoids integer division: sum 7 over count 2 gives 3.5, not 3.
		return ((double) getSum()) / getCount();
	}
}
