package org.ixtero.search;

import java.util.Comparator;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;

import org.ixtero.data.SearchVertex;
import org.melvevo.Graph;
import org.melvevo.Graphs;

/**
 * Dijkstra search from one destination after another. A vertex takes the rank of the destination
 * nearest to it and its distance to it as value; on a tie the destination searched first keeps
 * the vertex.
 */
public class TargetedSearch {

    private final Graph graph;
    /**
     * The vertices that some earlier search has already ranked.
     */
    private final Set<SearchVertex> ranked = new HashSet<SearchVertex>();

    public TargetedSearch(Graph graph) {
        this.graph = graph;
    }

    public void search(SearchVertex destination) {
        for (SearchVertex vertex : (Set<SearchVertex>) graph.vertexSet()) {
            vertex.setInfinite();
        }
        destination.setZero();
        PriorityQueue<SearchVertex> queue = new PriorityQueue<SearchVertex>(
                Comparator.comparing(SearchVertex::getDistance));
        Set<SearchVertex> settled = new HashSet<SearchVertex>();
        queue.add(destination);
        while (!queue.isEmpty()) {
            SearchVertex vertex = queue.remove();
            settled.add(vertex);
            if (ranked.add(vertex) || vertex.getDistance() < vertex.getValue()) {
                vertex.setRank(destination.getRank());
                vertex.setValue(vertex.getDistance());
            }
            for (Object edge : graph.edgesOf(vertex)) {
                SearchVertex next = (SearchVertex) Graphs.getOppositeVertex(graph, edge, vertex);
                double distance = vertex.getDistance() + graph.getEdgeWeight(edge);
                if (!settled.contains(next) && distance < next.getDistance()) {
                    queue.remove(next);
                    next.setDistance(distance);
                    queue.add(next);
                }
            }
        }
    }
}
