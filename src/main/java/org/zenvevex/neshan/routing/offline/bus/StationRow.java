/*
 * Pairs a station with a line id and its row position on that line, as built by getStationLines.
 */
package org.zenvevex.neshan.routing.offline.bus;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class StationRow implements Serializable {
    @JsonIgnore
    public Long stationId;
    public Long ttccLineId;
    public Long stationRow;
}
