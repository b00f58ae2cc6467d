/*
 * Plain serializable record of one transit line as TransitDatabase.getLine loads it, with station,
 * transit and shape arrays split from comma-separated columns.
 */
package org.zenvevex.neshan.routing.offline.bus;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class BusLine implements Serializable {
    /**
     * Skipped by Jackson when writing JSON; Java serialization still keeps it.
     */
    @JsonIgnore
    public Long id;
    public String lineNumber;
    public String pathType;
    public Double cost;
    public String lineType;
    public int length;
    public String title;
    public String englishTitle;
    public String ttccId;
    public Long[] stationIds;
    public Integer[] transitIds;
    public Double[][] shape;
}
