package org.zenvevex.neshan.model.core;

/**
 * A style parameter of a map source, filled by Gson: value is applied when the map loads,
 * active or deactivate when a menu switch turns it on or off.
 */
public class MapItemStyle {
    public String name;
    public String value;
    public String active;
    public String deactivate;
}
