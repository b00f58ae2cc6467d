/*
 * Weighted edge that also carries two running sums, a total and a secondary weight. Both start at
 * 0 and are kept apart from the edge weight.
 */
package org.melvevo.indexed;

public class AccumulatingWeightedEdge extends IndexedWeightedEdge<AccumulatingWeightedEdge> {

    protected double totalWeight = 0;
    private double secondaryWeight = 0;

    @Override
    public IndexedWeightedEdge setWeight(double weight) {
        // Routes through withWeight, which stores the weight in the parent class and returns this
        // edge typed as AccumulatingWeightedEdge.
        return withWeight(weight);
    }

    public double getTotalWeight() {
        return totalWeight;
    }

    public void addTotalWeight(double totalWeight) {
        this.totalWeight += totalWeight;
    }

    public double getSecondaryWeight() {
        return secondaryWeight;
    }

    public void addSecondaryWeight(double weight) {
        setSecondaryWeight(getSecondaryWeight() + weight);
    }

    public void setSecondaryWeight(double secondaryWeight) {
        this.secondaryWeight = secondaryWeight;
    }

    public AccumulatingWeightedEdge withWeight(double weight) {
        super.setWeight(weight);
        return this;
    }
}
