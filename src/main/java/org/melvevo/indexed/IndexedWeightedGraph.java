/*
 * Joins the indexed and weighted graph contracts for edges that carry ids.
 */
package org.melvevo.indexed;

import org.melvevo.WeightedGraph;

public interface IndexedWeightedGraph<V, E extends IdentifiedEdge>
        extends IndexedGraph<V, E>, WeightedGraph<V, E> { }
