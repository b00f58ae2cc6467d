/*
 * Contract for producing an edge value that joins two given vertices.
 */
package org.melvevo;

public interface EdgeFactory<V, E> {

    E createEdge(V v1, V v2);

}
