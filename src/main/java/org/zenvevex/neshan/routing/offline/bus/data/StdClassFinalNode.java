package org.zenvevex.neshan.routing.offline.bus.data;

/**
 * A point of a route. metadata holds a StdClassMetaData, or an empty list for path points.
 */
public class StdClassFinalNode {
    public Double lat;
    public Double lng;
    public String unique_id;
    public Object metadata;
}
