package org.ixtero.data;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Graph element that keeps its neighboring vertices and its edges, giving
 * fast access to graph data for several algorithms.
 *
 */
public class GraphElement<V extends EdgeContainer, E> extends IndexedElement implements EdgeContainer<V, E> {
	// Intrinsic neighbors and edges
	private Set<V> vertexSet = new LinkedHashSet<V>();
	private Set<E> edgeSet = new LinkedHashSet<E>();

	public GraphElement() {
		super();
	}

	public GraphElement(int index) {
		super(index);
	}

	/**
	 * Returns the live set, so changes made through it change this element.
	 */
	public Set<V> getNeighbors() {
		return vertexSet;
	}

	public void addVertex(V vertex) {
		this.vertexSet.add(vertex);
	}

	@Override
	public Set<E> getEdges() {
		return edgeSet;
	}

	public void addEdge(E edge) {
		this.edgeSet.add(edge);
	}

	/**
	 * Empties both sets in place; the set objects themselves stay the same.
	 */
	public void clear() {
		this.vertexSet.clear();
		this.edgeSet.clear();
	}
}
