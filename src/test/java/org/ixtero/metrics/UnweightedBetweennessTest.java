/*
 * Runs unweighted betweenness on a five-vertex house graph. It checks each vertex's betweenness
 * and closeness and the per-edge value that compute leaves in each edge's secondary weight.
 */
package org.ixtero.metrics;

import static org.junit.Assert.assertArrayEquals;

import org.galletro.ConsoleProgressMonitor;
import org.ixtero.data.BetweennessVertex;
import org.junit.Test;
import org.melvevo.indexed.AccumulatingWeightedEdge;
import org.melvevo.indexed.SimpleIndexedUndirectedGraph;

public class UnweightedBetweennessTest {

    /** The "house": a square 0-1-3-2 with a leaf 4 on vertex 3. */
    @Test
    public void houseBetweennessAndCloseness() {
        SimpleIndexedUndirectedGraph<BetweennessVertex, AccumulatingWeightedEdge> g =
                new SimpleIndexedUndirectedGraph<>(BetweennessVertex.class, AccumulatingWeightedEdge.class);
        int[][] edges = {{0, 1}, {0, 2}, {1, 3}, {2, 3}, {3, 4}};
        AccumulatingWeightedEdge[] e = new AccumulatingWeightedEdge[edges.length];
        for (int k = 0; k < edges.length; k++) {
            e[k] = g.addIndexedEdge(edges[k][0], edges[k][1], 100 + k);
        }

        new UnweightedBetweenness<>(g, new ConsoleProgressMonitor()).compute();

        double[] betweenness = new double[5];
        double[] closeness = new double[5];
        for (int i = 0; i < 5; i++) {
            betweenness[i] = g.getVertex(i).getBetweenness();
            closeness[i] = g.getVertex(i).getInverseLength();
        }
        double[] edgeBetweenness = new double[edges.length];
        for (int k = 0; k < edges.length; k++) {
            edgeBetweenness[k] = e[k].getSecondaryWeight();
        }
        // Raw scores are scaled by the largest. Vertex 3 carries 3.5: the three pairs with 4, plus
        // half of the two paths between 1 and 2. Vertex 1 carries 1, half of 0-3 and half of 0-4,
        // so it gets 1 / 3.5 = 2/7.
        assertArrayEquals(new double[] {1 / 7., 2 / 7., 2 / 7., 1, 0}, betweenness, 1e-9);
        // Closeness is the other four vertices over the sum of distances: for vertex 0 that sum is
        // 1 + 1 + 2 + 3 = 7, giving 4/7; for vertex 3 it is 5, giving 0.8.
        assertArrayEquals(new double[] {4 / 7., 2 / 3., 2 / 3., 0.8, 0.5}, closeness, 1e-9);
        assertArrayEquals(new double[] {0, 0, 2 / 3., 2 / 3., 1}, edgeBetweenness, 1e-9);
    }
}
