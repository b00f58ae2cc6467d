/*
 * Serializable holder for one stop's position, names, transit id, address and direction, filled by
 * TransitDatabase.getStation.
 */
package org.zenvevex.neshan.routing.offline.bus;

import java.io.Serializable;

public class Station implements Serializable {
    public Double latitude;
    public Double longitude;
    public String name;
    public String englishName;
    public Integer transit;
    public String address;
    public String direction;
}
