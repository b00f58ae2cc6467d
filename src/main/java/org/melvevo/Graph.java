/*
 * Core contract for graphs over vertex type V and edge type E: vertex and edge sets, adding and
 * removing, weights, and each edge's endpoints.
 */
package org.melvevo;

import java.util.Set;

public interface Graph<V, E> {

    Set<E> edgeSet();

    Set<V> vertexSet();

    Set<E> edgesOf(V vertex);

    boolean addEdge(V v1, V v2, E edge);

    E addEdge(V v1, V v2);

    boolean addVertex(V vertex);

    double getEdgeWeight(E edge);

    boolean removeEdge(E edge);

    boolean containsVertex(V vertex);

    EdgeFactory<V, E> getEdgeFactory();

    V getEdgeSource(E edge);

    V getEdgeTarget(E edge);

}
