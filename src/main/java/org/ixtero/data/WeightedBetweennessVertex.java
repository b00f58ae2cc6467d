/*
 * Vertex for weighted Brandes betweenness: it keeps a distance from the source through
 * DistanceVertex and forwards sigma, delta, betweenness and inverse length to its own
 * BetweennessData instance.
 */
package org.ixtero.data;

/**
 * Weighted graph vertex with the data used by Brandes algorithm.
 *
 */
public class WeightedBetweennessVertex<E> extends DistanceVertex<WeightedBetweennessVertex, E>
		implements BetweennessElement<WeightedBetweennessVertex, E> {

	private BetweennessData metrics = new BetweennessData();

	public WeightedBetweennessVertex(Integer index) {
		super(index);
	}

	/**
	 * Resets a vertex that is not the source: neighbors and edges are cleared, distance becomes
	 * infinity, and sigma and delta become 0, while betweenness and inverse length are kept.
	 */
	@Override
	public void setInfinite() {
		super.setInfinite();
		metrics.resetState();
	}

	/**
	 * Prepares the source: its distance becomes 0 and sigma becomes 1, the single path from it to
	 * itself.
	 */
	@Override
	public void setZero() {
		super.setZero();
		metrics.initSource();
	}

	@Override
	public long getSigma() {
		return metrics.getSigma();
	}

	public void addSigma(long value) {
		metrics.addSigma(value);
	}

	public void setSigma(long value) {
		metrics.setSigma(value);
	}

	@Override
	public double getDelta() {
		return metrics.getDelta();
	}

	@Override
	public void addDelta(double value) {
		metrics.addDelta(value);
	}

	@Override
	public double getBetweenness() {
		return metrics.getBetweenness();
	}

	@Override
	public void addBetweenness(double value) {
		metrics.addBetweenness(value);
	}

	@Override
	public void setBetweenness(double value) {
		metrics.setBetweenness(value);
	}

	@Override
	public double getInverseLength() {
		return metrics.getInverseLength();
	}

	@Override
	public void setInverseLength(double value) {
		metrics.setInverseLength(value);
	}
}
