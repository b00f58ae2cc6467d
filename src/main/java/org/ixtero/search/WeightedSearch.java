/*
 * Runs one Dijkstra pass per call to search, first resetting distances, the edges' total weights
 * and the accumulator, so the object can be reused for each source in turn. A vertex's
 * predecessors are gathered while it waits in the queue and are copied into the path graph only
 * when it is settled. The stack belongs to the caller and is never cleared here.
 */
package org.ixtero.search;

import java.util.Comparator;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.Stack;

import org.ixtero.data.DoublePathAccumulator;
import org.ixtero.data.WeightedBetweennessVertex;
import org.melvevo.Graphs;
import org.melvevo.WeightedGraph;
import org.melvevo.indexed.AccumulatingWeightedEdge;
import org.melvevo.indexed.SingleVertexGraph;

/**
 * Dijkstra search on the edge weights. Each vertex gets its distance, its number of shortest
 * paths as sigma and its predecessors on those paths; the vertices are pushed on the stack as
 * their distance becomes final, nearest first.
 */
public class WeightedSearch<E extends AccumulatingWeightedEdge>
        implements SearchResult<WeightedBetweennessVertex, E, DoublePathAccumulator> {

    private final WeightedGraph<WeightedBetweennessVertex, E> graph;
    private final Stack<WeightedBetweennessVertex> stack;
    private final DoublePathAccumulator accumulator = new DoublePathAccumulator();
    private SingleVertexGraph<WeightedBetweennessVertex, E> paths;

    public WeightedSearch(WeightedGraph<WeightedBetweennessVertex, E> graph,
                          Stack<WeightedBetweennessVertex> stack) {
        this.graph = graph;
        this.stack = stack;
    }

    public void search(WeightedBetweennessVertex source) {
        for (WeightedBetweennessVertex vertex : graph.vertexSet()) {
            vertex.setInfinite();
        }
        for (E edge : graph.edgeSet()) {
            edge.addTotalWeight(-edge.getTotalWeight());
        }
        accumulator.reset();
        paths = new SingleVertexGraph<WeightedBetweennessVertex, E>(graph.getEdgeFactory(), source);

        source.setZero();
        PriorityQueue<WeightedBetweennessVertex> queue = new PriorityQueue<WeightedBetweennessVertex>(
                Comparator.comparing(WeightedBetweennessVertex::getDistance));
        Set<WeightedBetweennessVertex> settled = new HashSet<WeightedBetweennessVertex>();
        queue.add(source);
        while (!queue.isEmpty()) {
            WeightedBetweennessVertex vertex = queue.remove();
            settled.add(vertex);
            stack.push(vertex);
            // The source's zero distance is left out, so the accumulator holds one distance for
            // each other reachable vertex.
            if (vertex != source) {
                accumulator.add(vertex.getDistance());
            }
            // These are the edges recorded below since the vertex's last clear. They are final
            // once the vertex is settled, so each one is added to the path graph directed from the
            // predecessor to this vertex.
            for (E edge : (Set<E>) vertex.getEdges()) {
                paths.addEdge(Graphs.getOppositeVertex(graph, edge, vertex), vertex, edge);
            }
            for (E edge : graph.edgesOf(vertex)) {
                WeightedBetweennessVertex next = Graphs.getOppositeVertex(graph, edge, vertex);
                if (settled.contains(next)) {
                    continue;
                }
                double distance = vertex.getDistance() + graph.getEdgeWeight(edge);
                // A strictly shorter route discards the predecessors of the old one. The vertex is
                // taken out and put back because PriorityQueue does not reorder an element whose
                // distance changes in place.
                if (distance < next.getDistance()) {
                    queue.remove(next);
                    next.clear();
                    next.setDistance(distance);
                    next.setSigma(vertex.getSigma());
                    queue.add(next);
                } else if (distance == next.getDistance()) {
                    next.addSigma(vertex.getSigma());
                } else {
                    continue;
                }
                next.addVertex(vertex);
                next.addEdge(edge);
            }
        }
    }

    @Override
    public DoublePathAccumulator getAccumulator() {
        return accumulator;
    }

    @Override
    public SingleVertexGraph<WeightedBetweennessVertex, E> getGraph() {
        return paths;
    }
}
