/*
 * Runs one breadth-first pass per call to search, first resetting the vertices, the edges' total
 * weights and the accumulator, so one object can serve source after source. The stack is the
 * caller's and is never cleared here, so it grows across calls unless the caller empties it.
 */
package org.ixtero.search;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.Stack;

import org.ixtero.data.BetweennessVertex;
import org.ixtero.data.IntPathAccumulator;
import org.melvevo.Graph;
import org.melvevo.Graphs;
import org.melvevo.indexed.AccumulatingWeightedEdge;
import org.melvevo.indexed.SingleVertexGraph;

/**
 * Breadth-first search counting every edge as one step. Each vertex gets its distance as label,
 * its number of shortest paths as sigma and its predecessors on those paths; the vertices are
 * pushed on the stack in the order they are reached.
 */
public class UnweightedSearch<E extends AccumulatingWeightedEdge>
        implements SearchResult<BetweennessVertex, E, IntPathAccumulator> {

    private final Graph<BetweennessVertex, E> graph;
    private final Stack<BetweennessVertex> stack;
    private final IntPathAccumulator accumulator = new IntPathAccumulator();
    /**
     * Null until the first call to search; each call replaces it with a new graph rooted at that
     * call's source, so getGraph describes only the latest search.
     */
    private SingleVertexGraph<BetweennessVertex, E> paths;

    public UnweightedSearch(Graph<BetweennessVertex, E> graph, Stack<BetweennessVertex> stack) {
        this.graph = graph;
        this.stack = stack;
    }

    public void search(BetweennessVertex source) {
        for (BetweennessVertex vertex : graph.vertexSet()) {
            vertex.setUnvisited();
        }
        for (E edge : graph.edgeSet()) {
            edge.addTotalWeight(-edge.getTotalWeight());
        }
        accumulator.reset();
        paths = new SingleVertexGraph<BetweennessVertex, E>(graph.getEdgeFactory(), source);

        source.setVisited();
        Queue<BetweennessVertex> queue = new ArrayDeque<BetweennessVertex>();
        queue.add(source);
        while (!queue.isEmpty()) {
            BetweennessVertex vertex = queue.remove();
            stack.push(vertex);
            for (E edge : graph.edgesOf(vertex)) {
                BetweennessVertex next = Graphs.getOppositeVertex(graph, edge, vertex);
                // A label below zero marks a vertex not yet reached. Its first discovery fixes its
                // distance at one step beyond the current vertex, so the accumulator gets one
                // distance for each reached vertex other than the source.
                if (next.getLabel() < 0) {
                    next.setLabel(vertex.getLabel() + 1);
                    accumulator.add(next.getLabel());
                    queue.add(next);
                }
                // This also runs right after the discovery above, while edges to vertices at the
                // same or an earlier level are skipped. A vertex reached from two level-1 vertices
                // whose sigma is 1 ends with sigma 2, and parallel edges each add again.
                if (next.getLabel() == vertex.getLabel() + 1) {
                    next.addSigma(vertex.getSigma());
                    next.addVertex(vertex);
                    next.addEdge(edge);
                    paths.addEdge(vertex, next, edge);
                }
            }
        }
    }

    @Override
    public IntPathAccumulator getAccumulator() {
        return accumulator;
    }

    @Override
    public SingleVertexGraph<BetweennessVertex, E> getGraph() {
        return paths;
    }
}
