/*
 * Joins the indexed and undirected graph contracts for edges that carry ids.
 */
package org.melvevo.indexed;

import org.melvevo.UndirectedGraph;

public interface IndexedUndirectedGraph<V, E extends IdentifiedEdge>
        extends IndexedGraph<V, E>, UndirectedGraph<V, E> {

}
