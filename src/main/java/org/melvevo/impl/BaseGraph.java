/*
 * Keeps a directed multigraph in four maps: for each vertex its outgoing and incoming edge sets,
 * and for each edge its source and its target. Each vertex is a key of both vertex maps and each
 * edge a key of both edge maps; addVertex, addEdge and removeEdge keep these pairs in step. Edges
 * are matched by object, so two edge objects between the same vertices are both kept.
 */
package org.melvevo.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.melvevo.EdgeFactory;
import org.melvevo.Graph;

/**
 * Graph that stores every edge with a direction, from its source to its target. Vertices and
 * edges keep the order in which they were added.
 */
public class BaseGraph<V, E> implements Graph<V, E> {

    private final EdgeFactory<V, E> edgeFactory;
    private final Map<V, Set<E>> outgoing = new LinkedHashMap<V, Set<E>>();
    private final Map<V, Set<E>> incoming = new LinkedHashMap<V, Set<E>>();
    private final Map<E, V> sources = new LinkedHashMap<E, V>();
    private final Map<E, V> targets = new LinkedHashMap<E, V>();

    public BaseGraph(EdgeFactory<V, E> edgeFactory) {
        this.edgeFactory = edgeFactory;
    }

    /**
     * A read-only live view, so edges added later show through it.
     */
    @Override
    public Set<E> edgeSet() {
        return Collections.unmodifiableSet(sources.keySet());
    }

    @Override
    public Set<V> vertexSet() {
        return Collections.unmodifiableSet(outgoing.keySet());
    }

    /**
     * The edges that leave or enter the vertex.
     */
    @Override
    public Set<E> edgesOf(V vertex) {
        // A new copy with the outgoing edges first, so callers may change the graph while they
        // iterate over it; a self-loop appears only once. A vertex that is not in the graph makes
        // the copy constructor throw NullPointerException.
        Set<E> edges = new LinkedHashSet<E>(outgoing.get(vertex));
        edges.addAll(incoming.get(vertex));
        return edges;
    }

    public Set<E> outgoingEdgesOf(V vertex) {
        return Collections.unmodifiableSet(outgoing.get(vertex));
    }

    public Set<E> incomingEdgesOf(V vertex) {
        return Collections.unmodifiableSet(incoming.get(vertex));
    }

    /**
     * The edges from source to target.
     */
    public List<E> edgesBetween(V source, V target) {
        List<E> edges = new ArrayList<E>();
        for (E edge : outgoing.get(source)) {
            // The comparison handles null, so a null target matches edges whose target is null;
            // parallel edges all go into the list.
            if (target == null ? targets.get(edge) == null : target.equals(targets.get(edge))) {
                edges.add(edge);
            }
        }
        return edges;
    }

    /**
     * Adds the endpoints that are not yet vertices of this graph along with the edge.
     */
    @Override
    public boolean addEdge(V v1, V v2, E edge) {
        // An edge object that is already present is refused as a whole, even with other endpoints,
        // so an edge keeps its first source and target.
        if (sources.containsKey(edge)) {
            return false;
        }
        // Registering the endpoints first guarantees that both sets looked up below exist.
        addVertex(v1);
        addVertex(v2);
        sources.put(edge, v1);
        targets.put(edge, v2);
        outgoing.get(v1).add(edge);
        incoming.get(v2).add(edge);
        return true;
    }

    @Override
    public E addEdge(V v1, V v2) {
        E edge = edgeFactory.createEdge(v1, v2);
        addEdge(v1, v2, edge);
        return edge;
    }

    public E connect(V v1, V v2) {
        return addEdge(v1, v2);
    }

    @Override
    public boolean addVertex(V vertex) {
        if (outgoing.containsKey(vertex)) {
            return false;
        }
        outgoing.put(vertex, new LinkedHashSet<E>());
        incoming.put(vertex, new LinkedHashSet<E>());
        return true;
    }

    /**
     * An edge without a weight of its own weighs 1.
     */
    @Override
    public double getEdgeWeight(E edge) {
        return edge instanceof BaseWeightedEdge ? ((BaseWeightedEdge) edge).getWeight() : 1;
    }

    @Override
    public boolean removeEdge(E edge) {
        if (!sources.containsKey(edge)) {
            return false;
        }
        // The removed mapping gives the endpoint whose set holds the edge. Both endpoints stay in
        // the graph, even when they are left with no edges.
        outgoing.get(sources.remove(edge)).remove(edge);
        incoming.get(targets.remove(edge)).remove(edge);
        return true;
    }

    @Override
    public boolean containsVertex(V vertex) {
        return outgoing.containsKey(vertex);
    }

    @Override
    public EdgeFactory<V, E> getEdgeFactory() {
        return edgeFactory;
    }

    @Override
    public V getEdgeSource(E edge) {
        return sources.get(edge);
    }

    @Override
    public V getEdgeTarget(E edge) {
        return targets.get(edge);
    }
}
