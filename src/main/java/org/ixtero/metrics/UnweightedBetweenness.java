package org.ixtero.metrics;

import org.melvevo.Graph;
import org.ixtero.data.BetweennessVertex;
import org.ixtero.data.IntPathAccumulator;
import org.melvevo.indexed.AccumulatingWeightedEdge;
import org.galletro.ProgressMonitor;
import org.ixtero.search.UnweightedSearch;

/**
 * Betweenness centrality is an indicator of a vertices importance with
 * respect to the block of shortest paths in the graph.
 *
 * This class manages the steps performed during the traverse of all vertices
 * in the graph.
 *
 * Shortest Paths: In general, the distance between two vertices in the
 * graph is the sum of the distance of the edges along the shortest
 * path connecting them.
 *
 * For an unweighted graph, path lengths are accumulated as whole numbers.
 *
 */
public class UnweightedBetweenness<E extends AccumulatingWeightedEdge> extends BetweennessCentrality<BetweennessVertex,
		E, IntPathAccumulator> {

	// Search data.
	private final UnweightedSearch<E> search;

	/**
	 * Create a new UnweightedBetweenness instance.
	 *
	 * @param undirectedGraph
	 */
	public UnweightedBetweenness(Graph<BetweennessVertex, E> undirectedGraph, ProgressMonitor progress) {
		super(undirectedGraph, progress);

		// The search gets the shared stack, which back propagation pops after each source.
		search = new UnweightedSearch<E>(undirectedGraph, stack);
	}

	@Override
	protected UnweightedSearch<E> createSearch(BetweennessVertex source) {
		// The same search object is reused and returned, so each result is valid only until the
		// next source is searched.
		search.search(source);
		return search;
	}

	@Override
	public void compute() {
		// The task size is vertexCount, matching the one update per processed vertex in compute.
		progress.start("Unweighted graph analysis", vertexCount);
		super.compute();
		progress.finish();
	}

}
