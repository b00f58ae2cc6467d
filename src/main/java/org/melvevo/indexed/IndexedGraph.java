/*
 * Graph with vertex lookup by integer id and edge insertion by endpoint ids plus an edge id.
 */
package org.melvevo.indexed;

import org.melvevo.Graph;

public interface IndexedGraph<V, E extends IdentifiedEdge> extends Graph<V, E> {

    E addIndexedEdge(int id1, int id2, int edgeId);

    V getVertex(int id);
}
