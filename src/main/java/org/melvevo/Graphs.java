/*
 * Static helpers that copy vertices and edges from one graph into another and find the other
 * endpoint of an edge.
 */
package org.melvevo;

import java.util.Collection;

public abstract class Graphs {

    public static <V,E> boolean addGraph(Graph<? super V,? super E> destination, Graph<V,E> source) {
        // The non-short-circuit | runs both copies even when copying the vertices has already
        // changed the destination.
        return addAllVertices(destination, source.vertexSet()) | addAllEdges(destination, source, source.edgeSet());
    }

    public static <V,E> boolean addAllEdges(Graph<? super V,? super E> destination, Graph<V,E> source, Collection<? extends E> edges) {
        boolean modified = false;
        for(E edge : edges) {
            V sV = source.getEdgeSource(edge);
            V tV = source.getEdgeTarget(edge);
            // Endpoints are added before the edge so the destination holds them. Only the addEdge
            // results count toward the returned flag.
            destination.addVertex(sV);
            destination.addVertex(tV);
            final boolean aBoolean = destination.addEdge(sV, tV, edge);
            modified |= aBoolean;
        }
        return modified;
    }

    public static <V,E> boolean addAllVertices(Graph<? super V,? super E> graph, Collection<? extends V> vertices) {
        boolean modified = false;
        for(V vertex : vertices) {
            modified |= graph.addVertex(vertex);
        }
        return modified;
    }
    public static <V,E> V getOppositeVertex(Graph<V,E> g, E e, V v) {
        final V sV = g.getEdgeSource(e);
        final V tV = g.getEdgeTarget(e);
        // v must be non-null. For a self-loop the target is returned, and a vertex on neither end
        // throws.
        if(v.equals(sV))
            return tV;
        else if(v.equals(tV))
            return sV;
        throw new IllegalArgumentException("no such vertex");
    }
}
