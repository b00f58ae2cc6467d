package org.melvevo.impl;

import org.melvevo.EdgeFactory;

/**
 * Creates each edge as a new instance of one class, through its public no-argument constructor.
 */
public class ClassEdgeFactory<V, E> implements EdgeFactory<V, E> {

    private final Class<? extends E> edgeClass;

    public ClassEdgeFactory(Class<? extends E> edgeClass) {
        this.edgeClass = edgeClass;
    }

    @Override
    public E createEdge(V v1, V v2) {
        try {
            return edgeClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create an edge of " + edgeClass, e);
        }
    }
}
