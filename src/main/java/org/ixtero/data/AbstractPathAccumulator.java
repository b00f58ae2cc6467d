package org.ixtero.data;

/**
 * Accumulates path length data for calculating the expected path lengths of a graph.
 *
 */
public abstract class AbstractPathAccumulator<T extends Number> {
	/**
	 * Raised by the subclass add methods; a subclass reset must call super.reset to clear it.
	 */
	protected int count = 0;

	/**
	 * Resets internal state in a path accumulator.
	 */
	public void reset() {
		this.count = 0;
	}

	public int getCount() {
		return count;
	}

	/**
	 * Gets the average path length accumulated so far, over the
	 * destinations that were reached.
	 */
	public abstract double average();

}
