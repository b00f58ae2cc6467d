package org.ixtero.data;

/**
 * Graph data for Brandes path betweenness calculations.
 *
 */
public class BetweennessData extends GraphElement implements BetweennessElement {

	protected long sigma;				// The number of shortest paths to the vertex
	protected double delta;			// The portion of betweenness dependencies to propagate backwards

	/**
	 * Neither reset method clears this, so it accumulates across sources.
	 */
	private double betweenness;				// Sum of betweenness dependencies, over all nodes that this element affects.
	/**
	 * Overwritten for each source, not accumulated.
	 */
	private double inverseLength;				// Inverse of the average path length.

	public BetweennessData() {
	}

	/**
	 * Non-source state: no paths counted yet and no dependency.
	 */
	public void resetState() {
		this.sigma = 0;
		this.delta = 0;
	}

	/**
	 * A source counts as one path to itself, so a vertex reached by two equal routes sums to sigma
	 * 2.
	 */
	public void initSource() {
		this.sigma = 1;                     // This is a source.
		this.delta = 0;
	}

	/**
	 * The number of shortest paths from the source.
	 */
	@Override
	public long getSigma() {
		return sigma;
	}

	/**
	 * Adds the argument to the number of paths this node receives from the source.
	 *
	 * @param value
	 */
	public void addSigma(long value) {
		this.sigma += value;
	}

	/**
	 * Sets the number of shortest path from the source to this node.
	 *
	 * @param value
	 */
	public void setSigma(long value) {
		this.sigma = value;
	}

	@Override
	public double getDelta() {
		return delta;
	}

	@Override
	public void addDelta(double value) {
		this.delta += value;
	}

	@Override
	public double getBetweenness() {
		return betweenness;
	}

	@Override
	public void addBetweenness(double value) {
		this.setBetweenness(this.getBetweenness() + value);
	}

	@Override
	public void setBetweenness(double value) {
		this.betweenness = value;
	}

	@Override
	public double getInverseLength() {
		return inverseLength;
	}

	@Override
	public void setInverseLength(double value) {
		this.inverseLength = value;
	}

}
