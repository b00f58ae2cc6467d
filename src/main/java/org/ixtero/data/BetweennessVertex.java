/*
 * Vertex for unweighted Brandes betweenness that adds path counts, dependencies and summed
 * betweenness to a labeled vertex, forwarding each call to its own BetweennessData and resetting
 * that state along with the visit label.
 */
package org.ixtero.data;

/**
 * Graph vertex with minimal data required to
 * store edge data as used by Brandes algorithm.
 *
 */
public class BetweennessVertex<E> extends LabeledVertex<BetweennessVertex, E>
		implements BetweennessElement<BetweennessVertex, E> {

	/**
	 * Sigma and delta are reset on each visit change, but betweenness and inverse length are never
	 * touched by either reset, so they carry over from one source to the next.
	 */
	private BetweennessData metrics = new BetweennessData();

	public BetweennessVertex(Integer index) {
		super(index);
	}

	@Override
	public void setUnvisited() {
		super.setUnvisited();
		metrics.resetState();
	}

	/**
	 * Marks the search source: neighbors and edges are cleared, the label becomes 0 and sigma
	 * becomes 1.
	 */
	@Override
	public void setVisited() {
		super.setVisited();
		metrics.initSource();
	}

	@Override
	public long getSigma() {
		return metrics.getSigma();
	}

	public void addSigma(long value) {
		metrics.addSigma(value);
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
