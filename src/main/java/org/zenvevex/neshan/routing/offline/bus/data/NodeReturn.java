package org.zenvevex.neshan.routing.offline.bus.data;

/**
 * One section of an offline transit route, in the shape of the server's route reply. start and
 * end hold a label String or a StdClassFinalNode; path holds a StdClassPath2.
 */
public class NodeReturn {
    public StdClassSection section;
    public Object start;
    public Object end;
    public String start_line;
    public String end_line;
    public String line_name;
    public int station_between;
    public Object path;
    public StdClassPoint point;
}
