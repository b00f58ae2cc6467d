/* Stand-in for the map renderer (native map SDK): a layer holding what the app sets. */
package org.talsario.layers;

import org.talsario.datasources.LocalVectorDataSource;

public class VectorLayer extends Layer {
    private final LocalVectorDataSource dataSource;

    public VectorLayer(LocalVectorDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public LocalVectorDataSource getDataSource() {
        return dataSource;
    }
}
