/*
 * Runs TargetedPathSearch on a five-vertex path with destinations 0 and 4. It expects each vertex
 * to end with the destination it is nearest to as its rank and the number of edges to it as its
 * value. The same results are expected for the undirected and the directed graph, so edge
 * direction does not change them here. A destination that is not a vertex of the graph must be
 * refused by the constructor with an IllegalArgumentException naming it.
 */
package org.ixtero.metrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.ixtero.data.SearchVertex;
import org.junit.Test;
import org.melvevo.indexed.IndexedGraph;
import org.melvevo.indexed.IndexedWeightedEdge;
import org.melvevo.indexed.SimpleIndexedDirectedGraph;
import org.melvevo.indexed.SimpleIndexedUndirectedGraph;

public class TargetedPathSearchTest {

    /** Path 0-1-2-3-4 with destinations 0 and 4, undirected and directed 0->1->2->3->4. */
    @Test
    public void nearestDestinationRanksEveryVertex() {
        IndexedGraph<SearchVertex, IndexedWeightedEdge>[] graphs = new IndexedGraph[] {
                new SimpleIndexedUndirectedGraph<>(SearchVertex.class, IndexedWeightedEdge.class),
                new SimpleIndexedDirectedGraph<>(SearchVertex.class, IndexedWeightedEdge.class)};
        for (IndexedGraph<SearchVertex, IndexedWeightedEdge> g : graphs) {
            for (int i = 0; i < 4; i++) {
                // The third argument grows from 10 to 13 along the path, yet the expected values
                // count edges, so it does not act as a length here.
                g.addIndexedEdge(i, i + 1, 10 + i);
            }
            Set<SearchVertex> destinations = new LinkedHashSet<>();
            destinations.add(g.getVertex(0));
            destinations.add(g.getVertex(4));

            new TargetedPathSearch<>(g, destinations).computePaths();

            int[] ranks = new int[5];
            double[] values = new double[5];
            for (int i = 0; i < 5; i++) {
                ranks[i] = g.getVertex(i).getRank();
                values[i] = g.getVertex(i).getValue();
            }
            // Vertex 2 lies two edges from both destinations and is ranked with destination 0;
            // vertices 3 and 4 go to destination 4.
            assertArrayEquals(new int[] {0, 0, 0, 4, 4}, ranks);
            assertArrayEquals(new double[] {0, 1, 2, 1, 0}, values, 0);
        }
    }

    @Test
    public void destinationOutsideTheGraphIsRejected() {
        SimpleIndexedUndirectedGraph<SearchVertex, IndexedWeightedEdge> g =
                new SimpleIndexedUndirectedGraph<>(SearchVertex.class, IndexedWeightedEdge.class);
        g.addIndexedEdge(0, 1, 10);
        try {
            // The constructor rejects the destination before computePaths runs, and the message
            // carries the vertex's number, 7.
            new TargetedPathSearch<>(g, Collections.singleton(new SearchVertex(7)));
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Destination 7 is not contained in the graph.", expected.getMessage());
        }
    }
}
