/*
 * Serializable record for one candidate route, holding its ids, index range, transfer and line
 * counts, cost and stop list. The constructor sets every field except routeType and distance,
 * which stay null until assigned elsewhere.
 */
package org.zenvevex.neshan.routing.offline.bus;

import java.io.Serializable;
import java.util.ArrayList;

public class TransitRoute implements Serializable {
    public Long id;
    public Long ttccId;
    public Integer startIndex;
    public Integer endIndex;
    public Integer transferCount;
    public Integer lineCount;
    public Integer routeType;
    public Double cost;
    public Double distance;
    public ArrayList<TransitStop> stops;

    TransitRoute(Long id, Long ttccId, Integer startIndex, Integer endIndex, Integer transferCount, Integer lineCount, Double cost, ArrayList<TransitStop> stops) {
        this.id = id;
        this.ttccId = ttccId;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.transferCount = transferCount;
        this.lineCount = lineCount;
        this.cost = cost;
        // The unchecked cast expects deepCopy to return an ArrayList; any other type throws
        // ClassCastException here.
        this.stops = (ArrayList<TransitStop>) RouteFinder.deepCopy(stops);
    }
}
