package org.ixtero.metrics;

import org.melvevo.WeightedGraph;
import org.ixtero.data.DoublePathAccumulator;
import org.ixtero.data.WeightedBetweennessVertex;
import org.melvevo.indexed.AccumulatingWeightedEdge;
import org.galletro.ProgressMonitor;
import org.ixtero.search.WeightedSearch;

/**
 * Betweenness centrality is an indicator of a vertices importance with
 * respect to the block of shortest paths in the graph.
 *
 * This class manages the steps performed during the traverse of all vertices
 * in the graph.
 *
 * Shortest Paths: In general, the distance between two vertices in the
 * graph is the sum of the distance of the edges along the shortest
 * path connecting them. In a weighted graph, the length of this path
 * depends on the weights of the given edges.
 *
 */
public class WeightedBetweenness<E extends AccumulatingWeightedEdge>
		extends BetweennessCentrality<WeightedBetweennessVertex, E, DoublePathAccumulator> {

	// Search data.
	private final WeightedSearch<E> search;

	/**
	 * Create a new WeightedBetweenness instance.
	 *
	 * @param undirectedGraph
	 */
	public WeightedBetweenness(WeightedGraph<WeightedBetweennessVertex, E> undirectedGraph, ProgressMonitor progress) {
		super(undirectedGraph, progress);

		// The search receives the shared stack, which back propagation empties after every source.
		search = new WeightedSearch<E>(undirectedGraph, stack);
	}

	@Override
	protected WeightedSearch<E> createSearch(WeightedBetweennessVertex source) {
		// One search object is reused for all sources; its result is overwritten by the next call.
		search.search(source);
		return search;
	}

	@Override
	public void compute() {
		// The task size vertexCount matches the per-vertex progress updates made in compute.
		progress.start("Weighted graph analysis", vertexCount);
		super.compute();
		progress.finish();
	}

}
