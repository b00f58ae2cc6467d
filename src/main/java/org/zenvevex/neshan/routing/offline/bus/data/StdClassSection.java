package org.zenvevex.neshan.routing.offline.bus.data;

/**
 * Section kind ("walk", "bus", "metro") and its distance in metres.
 */
public class StdClassSection {
    public String type;
    public Double distance;
}
