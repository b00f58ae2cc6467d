/*
 * Adds per-vertex incoming and outgoing edge sets to the graph contract.
 */
package org.melvevo;

import java.util.Set;

public interface DirectedGraph<V, E> extends Graph<V,E> {

    Set<E> incomingEdgesOf(V vertex);

    Set<E> outgoingEdgesOf(V vertex);
}
