package org.ixtero.data;

import java.util.Set;

/**
 * Interface for getters and setters of the betweenness data of a graph element.
 *
 */
public interface BetweennessElement<V extends BetweennessElement, E> extends EdgeContainer<V, E> {
	// Generalized setters
	public void addDelta(double value);

	public void addBetweenness(double value);

	public void setBetweenness(double value);

	public void setInverseLength(double value);

	// Getters
	public Set<V> getNeighbors();

	/**
	 * A count of shortest paths held as a long; back propagation divides by it.
	 */
	public long getSigma();

	/**
	 * Delta is per source, while betweenness accumulates across sources.
	 */
	public double getDelta();

	public double getBetweenness();

	public double getInverseLength();

	public int getIndex();
}
