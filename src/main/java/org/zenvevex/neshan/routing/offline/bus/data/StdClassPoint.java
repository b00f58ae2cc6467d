package org.zenvevex.neshan.routing.offline.bus.data;

import java.util.ArrayList;

/**
 * The stations of a section (StdClassFinalNode items) and their icon file.
 */
public class StdClassPoint {
    public ArrayList list;
    public String icon;
}
