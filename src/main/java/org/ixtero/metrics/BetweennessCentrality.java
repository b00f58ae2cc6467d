package org.ixtero.metrics;

import java.util.Set;
import java.util.Stack;

import org.melvevo.Graph;
import org.ixtero.data.AbstractPathAccumulator;
import org.ixtero.data.BetweennessElement;
import org.melvevo.indexed.AccumulatingWeightedEdge;
import org.melvevo.indexed.SingleVertexGraph;
import org.galletro.ProgressMonitor;
import org.ixtero.search.SearchResult;

/**
 * Betweenness centrality is an indicator of a vertices importance with
 * respect to the block of shortest paths in the graph.
 *
 * Shortest Paths: In general, the distance between two vertices in the
 * graph is the sum of the distances of the edges along the shortest
 * path connecting them. The length of a shortest path is simply the
 * sum of the edge weights on this path.
 *
 */
public abstract class BetweennessCentrality<V extends BetweennessElement, E extends AccumulatingWeightedEdge,
		S extends AbstractPathAccumulator> extends AbstractGraphAlgorithm<V, E> {

	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(BetweennessCentrality.class);

	// Algorithm data
	protected ProgressMonitor progress;				// Record algorithm progress.
	/**
	 * Shared with the search objects the subclasses build; popping reverses the push order.
	 */
	protected final Stack<V> stack;					// Vertices left by the search, popped during back propagation.

	// Extremes of the computed vertex and edge betweenness, used for normalization.
	private double maxVertexValue, minVertexValue;
	private double maxEdgeValue, minEdgeValue;

	/**
	 * Create a new betweenness centrality instance.
	 *
	 * @param undirectedGraph
	 */
	public BetweennessCentrality(Graph<V, E> undirectedGraph, ProgressMonitor progress) {
		super(undirectedGraph);

		this.progress = progress;
		stack = new Stack<V>();
		// The extremes start at opposite infinities so the first value seen sets both.
		maxVertexValue = Double.NEGATIVE_INFINITY;
		minVertexValue = Double.POSITIVE_INFINITY;
		maxEdgeValue = Double.NEGATIVE_INFINITY;
		minEdgeValue = Double.POSITIVE_INFINITY;
	}

	/**
	 * Algorithm for iteratively computing the betweenness of each vertex. For
	 * each vertex from which to compute the shortest path, it runs a shortest
	 * path search and backwards propagates the betweenness value.
	 *
	 * The loop stops early when the progress monitor reports cancellation.
	 */
	public void compute() {
		long jobStart = System.currentTimeMillis();
		progress.update(0, jobStart);
		long progressEstimate = 0;                      // Count the vertex currently being processed.
		for( V vertex : vertices ) {
			// Counted before the cancellation check, so a cancelled vertex is counted but never
			// reported.
			progressEstimate++;

			if( progress.isCancelled() ) {
				break;
			}

			accumulateFrom(vertex);
			progress.update(progressEstimate, jobStart);
		}

		// Runs even after cancellation, rescaling whatever partial sums exist.
		this.normalize();
	}

	/**
	 * Accumulates path data for all paths starting in the specified vertex.
	 * This is the Brandes method of accumulating path betweenness.
	 *
	 * @param vertex
	 */
	private void accumulateFrom(V vertex) {
		// The search runs first because back propagation reads the sigma values and the stack it
		// leaves.
		SearchResult<V, E, S> result = createSearch(vertex);
		updateVertexBetweenness(vertex, result.getAccumulator());
		propagateDependencies(vertex, result.getGraph());
	}

	/**
	 * Sets the inverse of the average shortest path length from the vertex.
	 * If not every other vertex was reached, which happens for disconnected
	 * clusters in the graph, the value is 0.
	 *
	 * @param vertex
	 */
	protected void updateVertexBetweenness(V vertex, S accumulator) {
		double target_avg = -1.;
		// Only a source that reached every other vertex gets an average. With 4 vertices the count
		// must be 3, and a sum of 6 gives average 2 and inverse length 0.5.
		if( accumulator.getCount() == vertexCount - 1 ) {
			target_avg = accumulator.average();
		}
		// Averages of zero or below map to 0, which also keeps 1/0 out.
		vertex.setInverseLength((target_avg > 0.) ? 1 / target_avg : 0);
	}

	/**
	 * Propagate dependencies back along all paths, according to the specified grapData node list.
	 *
	 * @param vertex
	 * @param graphData
	 */
	private void propagateDependencies(V vertex, SingleVertexGraph<V, E> graphData) {
		// Empties the stack, so it starts empty for the next source.
		while( !stack.empty() ) {
			V child = stack.pop();
			for( BetweennessElement parent : (Set<BetweennessElement>) child.getNeighbors() ) {

				// The cast makes this floating division: parent sigma 2 over child sigma 4 gives
				// 0.5, not 0.
				double path_ratio = (double) parent.getSigma() / child.getSigma();

				// With child delta 1 and ratio 0.5, this adds (1 + 1) * 0.5 = 1 to the parent.
				parent.addDelta((1 + child.getDelta()) * path_ratio);
				propagateEdgeDependency((V) parent, child, path_ratio, graphData);
			}

			// The source vertex does not accumulate its own dependency.
			if( child == vertex ) {
				continue;
			}
			child.addBetweenness(child.getDelta());
		}
	}

	/**
	 * Accumulate and set the betweenness of the edges between two vertices according to the graphData node list.
	 *
	 * @param predecessor
	 * @param successor
	 * @param path_ratio
	 * @param graphData
	 */
	private void propagateEdgeDependency(V predecessor, V successor, double path_ratio, SingleVertexGraph<V,E> graphData) {
		for( AccumulatingWeightedEdge edge : graphData.edgesBetween(predecessor, successor) ) {

			// Sums the running totals on the successor's outgoing edges. Totals 1 and 2 with ratio
			// 0.5 add (1 + 3) * 0.5 = 2.
			double dependency = 0;
			for( E out : graphData.outgoingEdgesOf(successor) ) {
				dependency += out.getTotalWeight();
			}
			edge.addTotalWeight((1 + dependency) * path_ratio);

			// The edge's share for this source adds to its betweenness over all sources.
			edge.addSecondaryWeight(edge.getTotalWeight());
		}
	}

	/**
	 * Runs the search from the source vertex and returns its result.
	 */
	protected abstract SearchResult<V, E, S> createSearch(V source);

	/**
	 * Rescales vertex and edge betweenness to the range from 0 to 1, using
	 * the minimum and maximum of the computed values.
	 */
	private void normalize() {

		long startTime = System.currentTimeMillis();
		// Normalization needs the extremes of the raw values, so they are found first.
		this.findExtremes();

		// Normalization for vertexes.
		double graph_length = maxVertexValue - minVertexValue;
		// Equal extremes would divide by zero, so the values stay unscaled.
		if( graph_length == 0 ) {
			log.warn("All vertex betweenness values are zero.");
		} else {
			for( V vertex : vertices ) {
				// With min 2, max 10 and value 6, this gives (6 - 2) / 8 = 0.5.
				vertex.setBetweenness((vertex.getBetweenness() - minVertexValue) / graph_length);
			}
		}

		// Normalization for edges.
		double edge_length = maxEdgeValue - minEdgeValue;
		if( edge_length == 0 ) {
			log.warn("All edge betweenness values are zero.");
		} else {
			for( AccumulatingWeightedEdge atom : graph.edgeSet() ) {
				// Edges are rescaled by their secondary weight, the same value the edge extremes
				// were taken from.
				atom.setSecondaryWeight((atom.getSecondaryWeight() - minEdgeValue) / edge_length);
			}
		}

		long elapsedTime = System.currentTimeMillis();
		log.debug("({} ms) Betweenness normalization.", elapsedTime - startTime);
	}

	/**
	 * Find the extreme values of betweenness for vertices and edges.
	 */
	private void findExtremes() {
		long startTime = System.currentTimeMillis();
		for( V vertex : vertices ) {
			double value = vertex.getBetweenness();
			if( value > maxVertexValue ) {
				maxVertexValue = value;
			}
			if( value < minVertexValue ) {
				minVertexValue = value;
			}
		}

		for( AccumulatingWeightedEdge atom : graph.edgeSet() ) {
			double value = atom.getSecondaryWeight();
			if( value > maxEdgeValue ) {
				maxEdgeValue = value;
			}
			if( value < minEdgeValue ) {
				minEdgeValue = value;
			}
		}

		long endTime = System.currentTimeMillis();
		log.debug("({} ms) Extreme betweenness values v({}, {}), e({}, {}).", endTime - startTime,
				minVertexValue, maxVertexValue, minEdgeValue, maxEdgeValue);
	}
}
