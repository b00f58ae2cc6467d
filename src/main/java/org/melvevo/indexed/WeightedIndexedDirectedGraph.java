/*
 * Indexed directed graph restricted to IndexedWeightedEdge edges and typed as a weighted graph.
 * All behavior comes from SimpleIndexedDirectedGraph.
 */
package org.melvevo.indexed;

import org.ixtero.data.IndexedElement;
import org.melvevo.EdgeFactory;
import org.melvevo.impl.ClassEdgeFactory;

public class WeightedIndexedDirectedGraph
        <V extends IndexedElement, E extends IndexedWeightedEdge>
        extends SimpleIndexedDirectedGraph<V, E>
        implements IndexedWeightedGraph<V, E> {

    public WeightedIndexedDirectedGraph(Class<? extends V> vertexClass,
                                        Class<? extends E> edgeClass) {
        // Wraps the edge class in a ClassEdgeFactory and delegates to the factory constructor.
        this(vertexClass, new ClassEdgeFactory<V, E>(edgeClass));
    }

    public WeightedIndexedDirectedGraph(
            Class<? extends V> vertexClass,
            EdgeFactory<V, E> edgeFactory
    ) {
        super(vertexClass, edgeFactory);
    }
}
