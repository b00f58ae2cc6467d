package org.melvevo.impl;

/**
 * An edge that carries a weight. The graph that holds the edge keeps its endpoints, so one edge
 * object can stand in several graphs with a different direction in each.
 */
public abstract class BaseWeightedEdge {

    protected abstract double getWeight();
}
