package org.ixtero.metrics;

import java.util.Set;

import org.melvevo.Graph;

/**
 * Provides functionality common to classes computing a metric
 * of a graph.
 *
 */
public abstract class AbstractGraphAlgorithm<V, E> {

	protected final Graph<V, E> graph;
	protected final Set<V> vertices;
	protected final int vertexCount;

	public AbstractGraphAlgorithm(Graph<V, E> graph) {
		this.graph = graph;
		this.vertices = graph.vertexSet();
		// Fixed at construction; later changes to the graph do not update this count.
		this.vertexCount = vertices.size();
	}

}
