package org.zenvevex.neshan.routing.offline.bus.data;

public class StdClassMetaData {
    public int id;
    public String strokeColor;
    public Integer colorIndex;
}
