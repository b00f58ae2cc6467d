package org.melvevo.indexed;

import org.melvevo.EdgeFactory;
import org.melvevo.impl.BaseGraph;

/**
 * A graph that keeps a reference to a single vertex.
 */
public class SingleVertexGraph<V, E> extends BaseGraph<V, E> {

    /**
     * Only stored; this constructor does not add it to the graph's vertex set.
     */
    private V vertex;

    public SingleVertexGraph(EdgeFactory<V, E> edgeFactory, V vertex) {
        super(edgeFactory);
        this.vertex = vertex;
    }
}
