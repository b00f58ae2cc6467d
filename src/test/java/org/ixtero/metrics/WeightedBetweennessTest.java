/*
 * Repeats the house test with weighted betweenness. Edge 2-3 weighs 2, so each pair has one
 * shortest path, and the checks cover each vertex's betweenness and closeness and each edge's
 * secondary weight.
 */
package org.ixtero.metrics;

import static org.junit.Assert.assertArrayEquals;

import org.galletro.ConsoleProgressMonitor;
import org.ixtero.data.WeightedBetweennessVertex;
import org.junit.Test;
import org.melvevo.indexed.AccumulatingWeightedEdge;
import org.melvevo.indexed.WeightedIndexedUndirectedGraph;

public class WeightedBetweennessTest {

    /** The house of the unweighted test with edge 2-3 weighing 2: every shortest path is unique. */
    @Test
    public void weightedHouseBetweennessAndCloseness() {
        WeightedIndexedUndirectedGraph<WeightedBetweennessVertex, AccumulatingWeightedEdge> g =
                new WeightedIndexedUndirectedGraph<>(WeightedBetweennessVertex.class, AccumulatingWeightedEdge.class);
        int[][] edges = {{0, 1, 1}, {0, 2, 1}, {1, 3, 1}, {2, 3, 2}, {3, 4, 1}};
        AccumulatingWeightedEdge[] e = new AccumulatingWeightedEdge[edges.length];
        for (int k = 0; k < edges.length; k++) {
            e[k] = g.addIndexedEdge(edges[k][0], edges[k][1], 100 + k);
            // setWeight gives the lengths the search uses; only edge 2-3 differs from 1.
            e[k].setWeight(edges[k][2]);
        }

        new WeightedBetweenness<>(g, new ConsoleProgressMonitor()).compute();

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
        // Going from 2 to 3 directly costs 2, against 3 through 0 and 1, so vertex 2 lies on no
        // other pair's path. Vertex 3 carries the three pairs with 4, vertex 1 carries 0-3 and
        // 0-4, and vertex 0 carries 1-2. Scaled by the largest, 3, that gives 1, 2/3 and 1/3.
        assertArrayEquals(new double[] {1 / 3., 2 / 3., 0, 1, 0}, betweenness, 1e-9);
        // Vertex 4 is 1 from 3, 2 from 1, and 3 from 0 and from 2 (straight over the weight-2
        // edge), so 4 / 9.
        assertArrayEquals(new double[] {4 / 7., 2 / 3., 0.5, 2 / 3., 4 / 9.}, closeness, 1e-9);
        assertArrayEquals(new double[] {1, 0, 1, 0, 1}, edgeBetweenness, 1e-9);
    }
}
