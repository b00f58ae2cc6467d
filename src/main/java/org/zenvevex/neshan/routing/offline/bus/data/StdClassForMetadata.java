package org.zenvevex.neshan.routing.offline.bus.data;

import java.util.ArrayList;

/**
 * A drawn stretch of a line: its colour metadata and its points.
 */
public class StdClassForMetadata {
    public StdClassMetaData metadata;
    public ArrayList<StdClassFinalNode> path;
}
