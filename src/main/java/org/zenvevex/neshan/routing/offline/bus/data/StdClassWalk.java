package org.zenvevex.neshan.routing.offline.bus.data;

/**
 * A walk end point.
 */
public class StdClassWalk {
    public Double lat;
    public Double lng;
}
