/*
 * Holds one map feature: a name, a geometry type, a title, an enabled flag and an order number,
 * each set once by the constructor.
 */
package org.zenvevex.neshan.geometry;

public class MapFeature {

    private final String name;
    private final GeometryType type;
    private final String title;
    private final boolean enabled;

    /**
     * Not final, yet only the private setOrder writes it, and only the constructor calls that.
     */
    private int order;

    public MapFeature(String name, GeometryType type, String title, int order, boolean enabled) {
        this.name = name;
        this.type = type;
        this.title = title;
        this.enabled = enabled;
        setOrder(order);
    }

    public String getName() {
        return name;
    }

    public GeometryType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public int getOrder() {
        return order;
    }


    private void setOrder(int order) {
        this.order = order;
    }
}
