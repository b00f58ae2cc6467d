/*
 * Marker type for weighted graphs that adds nothing to the graph contract.
 */
package org.melvevo;

public interface WeightedGraph<V, E> extends Graph<V,E> {

}
