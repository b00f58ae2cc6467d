package org.melvevo.impl;

import org.melvevo.DirectedGraph;
import org.melvevo.EdgeFactory;

/**
 * Graph whose edges lead from their source to their target.
 */
public class BaseDirectedGraph<V, E> extends BaseGraph<V, E> implements DirectedGraph<V, E> {

    public BaseDirectedGraph(EdgeFactory<V, E> edgeFactory) {
        super(edgeFactory);
    }
}
