package org.zenvevex.neshan.routing.offline.bus;

import java.io.Serializable;

/**
 * Plain serializable holder with no constructor; its fields start null.
 */
public class TransitSegment implements Serializable {
    public Integer transitId;
    public TransitStop[] stops;
    public Double distance;
}
