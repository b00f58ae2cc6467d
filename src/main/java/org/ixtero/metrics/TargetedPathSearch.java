package org.ixtero.metrics;

import java.util.Set;

import org.melvevo.DirectedGraph;
import org.melvevo.Graph;
import org.melvevo.impl.AsUndirectedGraph;
import org.ixtero.data.SearchVertex;
import org.melvevo.indexed.ParentAware;
import org.ixtero.search.TargetedSearch;

/**
 * This class runs a search from each vertex of a specified set of destination
 * vertices. A directed graph is searched through an undirected view of it.
 *
 */
public class TargetedPathSearch<E extends ParentAware> extends AbstractGraphAlgorithm<SearchVertex, E> {
	/**
	 * Kept as the set passed in; the constructor checks every member against the graph.
	 */
	private Set<SearchVertex> destinations;
	
	public TargetedPathSearch(Graph<SearchVertex, E> undirectedView, Set<SearchVertex> destinationVertices) {
		super(undirectedView);
		destinations = destinationVertices;
		validateDestinations();
	}
	
	public void computePaths() {
		// Raw type so it can hold either the given graph or its undirected wrapper.
		Graph search_graph = graph;
		if( graph instanceof DirectedGraph ) {
			search_graph = new AsUndirectedGraph(( DirectedGraph ) graph);
		}
		
		// One search instance serves all destinations, run one after another.
		TargetedSearch dijkstra = new TargetedSearch(search_graph);
		for( SearchVertex dest : destinations ) {
			// The rank takes the vertex index before each search from that destination.
			dest.setRank(dest.getIndex());
			dest.setValue(0);		// Distance to self.
			dijkstra.search(dest);
		}
	}
	
	/**
	 * Called from the constructor after super has set graph, so a bad destination fails before any
	 * search runs.
	 */
	private void validateDestinations() {
		for( SearchVertex dest : destinations ) {
			if( !graph.containsVertex(dest) ) {
				throw new IllegalArgumentException("Destination " + dest.getIndex() + " is not contained in the graph.");
			}
		}
	}


}
