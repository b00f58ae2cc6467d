package org.zenvevex.neshan.routing.offline.bus.data;

import java.util.ArrayList;

public class StdClassPath2 {
    public ArrayList<StdClassForMetadata> list;
}
