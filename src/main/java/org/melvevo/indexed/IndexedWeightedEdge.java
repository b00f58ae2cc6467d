/*
 * Edge with a weight that defaults to 1, a parent edge reference and an integer id that can be set
 * once.
 */
package org.melvevo.indexed;

import org.melvevo.impl.BaseWeightedEdge;

public class IndexedWeightedEdge<E extends IndexedWeightedEdge>
        extends BaseWeightedEdge implements IdentifiedEdge, ParentAware<E> {

    private E parent;
    private int id;
    private double weight = 1;
    private boolean idSet = false;

    public IndexedWeightedEdge setWeight(double weight) {
        this.weight = weight;
        return this;
    }

    @Override
    protected double getWeight() {
        return weight;
    }

    public E getParent() {
        return parent;
    }

    @Override
    public void setParent(E parent) {
        this.parent = parent;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        // idSet tracks assignment on its own because id reads 0 both before it is set and after it
        // is set to 0. A second call throws.
        if (idSet) {
            throw new IllegalStateException("Cannot set the edge id more than once.");
        }
        this.id = id;
        idSet = true;
    }
}
