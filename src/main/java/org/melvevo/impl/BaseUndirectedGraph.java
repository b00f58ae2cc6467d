package org.melvevo.impl;

import org.melvevo.EdgeFactory;
import org.melvevo.UndirectedGraph;

/**
 * Graph whose edges join their two endpoints both ways: edgesOf gives every edge that touches a
 * vertex.
 */
public class BaseUndirectedGraph<V, E> extends BaseGraph<V, E> implements UndirectedGraph<V, E> {

    public BaseUndirectedGraph(EdgeFactory<V, E> edgeFactory) {
        super(edgeFactory);
    }
}
