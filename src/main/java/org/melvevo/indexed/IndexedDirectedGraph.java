/*
 * Joins the indexed and directed graph contracts for edges that carry ids.
 */
package org.melvevo.indexed;

import org.melvevo.DirectedGraph;

public interface IndexedDirectedGraph<V, E extends IdentifiedEdge>
        extends IndexedGraph<V, E>, DirectedGraph<V, E> {

}
