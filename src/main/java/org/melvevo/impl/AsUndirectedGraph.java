/*
 * Lets code written for an undirected graph walk a directed one. Queries go straight to the
 * wrapped graph, which keeps its own edge directions, so later changes to that graph show through
 * the view.
 */
package org.melvevo.impl;

import java.util.Set;

import org.melvevo.DirectedGraph;
import org.melvevo.EdgeFactory;
import org.melvevo.UndirectedGraph;

/**
 * Read-only undirected view of a directed graph: every edge of a vertex, incoming or outgoing,
 * joins it to the other endpoint. Changes go to the directed graph itself.
 */
public class AsUndirectedGraph<V, E> implements UndirectedGraph<V, E> {

    private final DirectedGraph<V, E> graph;

    public AsUndirectedGraph(DirectedGraph<V, E> graph) {
        this.graph = graph;
    }

    @Override
    public Set<E> edgeSet() {
        return graph.edgeSet();
    }

    @Override
    public Set<V> vertexSet() {
        return graph.vertexSet();
    }

    /**
     * The view is undirected only as far as the wrapped graph's edgesOf returns both incoming and
     * outgoing edges, as BaseGraph's does.
     */
    @Override
    public Set<E> edgesOf(V vertex) {
        return graph.edgesOf(vertex);
    }

    /**
     * All four mutators throw, so the view never changes the wrapped graph's structure.
     */
    @Override
    public boolean addEdge(V v1, V v2, E edge) {
        throw new UnsupportedOperationException("The undirected view is read-only.");
    }

    @Override
    public E addEdge(V v1, V v2) {
        throw new UnsupportedOperationException("The undirected view is read-only.");
    }

    @Override
    public boolean addVertex(V vertex) {
        throw new UnsupportedOperationException("The undirected view is read-only.");
    }

    @Override
    public double getEdgeWeight(E edge) {
        return graph.getEdgeWeight(edge);
    }

    @Override
    public boolean removeEdge(E edge) {
        throw new UnsupportedOperationException("The undirected view is read-only.");
    }

    @Override
    public boolean containsVertex(V vertex) {
        return graph.containsVertex(vertex);
    }

    @Override
    public EdgeFactory<V, E> getEdgeFactory() {
        return graph.getEdgeFactory();
    }

    /**
     * These are still the directed endpoints, so code walking the view must take the opposite
     * vertex of an edge rather than assume its source is the vertex it came from.
     */
    @Override
    public V getEdgeSource(E edge) {
        return graph.getEdgeSource(edge);
    }

    @Override
    public V getEdgeTarget(E edge) {
        return graph.getEdgeTarget(edge);
    }
}
