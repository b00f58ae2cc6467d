/* Stand-in for the map renderer (native map SDK): the map view's list of layers. */
package org.talsario.layers;

import java.util.ArrayList;
import java.util.List;

/**
 * The map's layers, bottom first.
 */
public class Layers {
    private final List<Layer> layers = new ArrayList<>();

    public synchronized void add(Layer layer) {
        layers.add(layer);
    }

    /** An index past either end is clamped to it. */
    public synchronized void insert(int index, Layer layer) {
        layers.add(Math.max(0, Math.min(index, layers.size())), layer);
    }

    public synchronized boolean remove(Layer layer) {
        return layers.remove(layer);
    }

    public synchronized Layer get(int index) {
        return layers.get(index);
    }

    public synchronized int count() {
        return layers.size();
    }

    /** Stand-in internal: a snapshot for hit tests, bottom first. */
    public synchronized List<Layer> getAll() {
        return new ArrayList<>(layers);
    }
}
