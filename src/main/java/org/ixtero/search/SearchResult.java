package org.ixtero.search;

import org.melvevo.indexed.SingleVertexGraph;

/**
 * What a shortest-path search from one source leaves behind: the path lengths it accumulated
 * and the graph of the shortest-path edges, each directed away from the source.
 */
public interface SearchResult<V, E, S> {

    S getAccumulator();

    SingleVertexGraph<V, E> getGraph();
}
