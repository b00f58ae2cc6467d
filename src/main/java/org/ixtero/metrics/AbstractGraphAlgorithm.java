package org.ixtero.metrics;

import java.util.Set;

import org.melvevo.c_2;

/**
 * Provides functionality common to classes computing a metric
 * of a graph.
 *
 */
public abstract class AbstractGraphAlgorithm<V, E> {

	protected final c_2<V, E> graph;
	protected final Set<V> vertices;
	protected final int vertexCount;

	public AbstractGraphAlgorithm(c_2<V, E> graph) {
		this.graph = graph;
		this.vertices = graph.c();
		// Fixed at construction; later changes to the graph do not update this count.
		this.vertexCount = vertices.size();
	}

}
