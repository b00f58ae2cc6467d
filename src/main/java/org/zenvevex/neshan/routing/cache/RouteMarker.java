/*
 * Holds one map marker read from a database row: a title, an icon type and colour, and x and y
 * coordinates.
 */
package org.zenvevex.neshan.routing.cache;

import java.sql.ResultSet;
import java.sql.SQLException;

public class RouteMarker {

    private String title;
    private String iconType;
    private String iconColor;

    private double x;
    private double y;


    /**
     * Reads the row the ResultSet cursor currently points at without moving it, so the caller must
     * position the cursor first. A missing column raises SQLException, and a SQL NULL in x or y
     * reads as 0.
     */
    public RouteMarker(ResultSet rs) throws SQLException {
        setX(rs.getDouble("x"));
        setY(rs.getDouble("y"));
        setIconType(rs.getString("icontype"));
        setIconColor(rs.getString("iconcolor"));
        setTitle(rs.getString("title"));
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIconType() {
        return iconType;
    }

    public void setIconType(String iconType) {
        this.iconType = iconType;
    }

    public String getIconColor() {
        return iconColor;
    }

    public void setIconColor(String iconColor) {
        this.iconColor = iconColor;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }
}
