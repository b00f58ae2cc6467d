/*
 * Turns road type strings into Persian or English street labels and looks up the road nearest to a
 * map position. findNearestRoad queries the roads table through the connection from
 * ServiceFactory. It returns a PointCache holding the position, the road id, the road's numeric
 * type as icon, and a title with a Persian prefix chosen from that type.
 */
package org.zenvevex.neshan.handler;

import android.content.Context;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.zenvevex.neshan.routing.cache.PointCache;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.talsario.core.MapPos;

public class RoadTypeHelper {

    /**
     * Unknown types keep the default label; a null roadType throws NullPointerException from
     * toLowerCase.
     */
    public static String toPersianRoadType(String roadType) {
        String roadString = "معبر";
        switch (roadType.toLowerCase()) {
            case "trunk":
            case "trunk_link":
                roadString = "بزرگراه";
                break;

            case "primary":
            case "primary_link":
            case "tertiary":
            case "tertiary_link":
            case "secondary":
            case "secondary_link":
                roadString = "خیابان";
                break;
            case "residential":
                roadString = "کوچه";
                break;
        }
        return roadString;
    }

    // residential roads yield false, every other type yields true
    public static boolean isResidential(String roadType) {
        switch (roadType.toLowerCase()) {
            case "residential":
                return false;
            default:
                return true;
        }
    }

    /**
     * secondary and tertiary map to the same label as the default, so only trunk, primary and
     * residential change the result.
     */
    public static String toStreetType(String roadType) {
        String roadString = "street";
        switch (roadType.toLowerCase()) {
            case "trunk":
            case "trunk_link":
                roadString = "highway";
                break;

            case "primary":
            case "primary_link":
                roadString = "boulevard";
                break;
            case "secondary":
            case "secondary_link":
            case "tertiary":
            case "tertiary_link":
                roadString = "street";
                break;
            case "residential":
                roadString = "alley";
                break;
        }
        return roadString;
    }

    /**
     * Returns null only for a null position. Otherwise it returns a point flagged as a road with
     * the given coordinates. id, icon and title stay unset when no road lies within the buffer or
     * the query throws SQLException.
     */
    public static PointCache findNearestRoad(Context context, MapPos mapPos) {
        if (mapPos == null) {
            return null;
        }

        PointCache item = new PointCache();
        item.setRoad(true);
        item.setX(mapPos.getX());
        item.setY(mapPos.getY());
        // ?1 is a numbered parameter used twice, so setString(1) fills both. The && test on a
        // 150-unit buffer in EPSG:3857 limits candidates before ordering by distance. Closing the
        // statement also closes its result set.
        try (PreparedStatement statement = ServiceFactory.getConnection(context).prepareStatement("select id, title, type from roads " +
                "WHERE GEOMETRY &&  ST_BUFFER(st_geomfromtext(?1, 3857),150) " +
                "ORDER by st_distance(geometry,st_geomfromtext(?1,3857)) " +
                "limit 1")) {
            // Locale.US keeps a dot as the decimal separator; x 5712345.5 and y 4250000 become
            // POINT (5712345.500000 4250000.000000 0).
            statement.setString(1,
                    String.format(Locale.US,"POINT (%f %f 0)", mapPos.getX(), mapPos.getY()));

            ResultSet resultSet = statement.executeQuery();

            if (resultSet.next()) {
                item.setId(resultSet.getInt("id"));
                int type = resultSet.getInt("type");

                //this is for icon
                item.setIcon(type);

                String prefix = "";
                // Types 0 to 4 get a prefix; any other type leaves it empty.
                switch (type) {
                    case 0:
                        prefix = "میدان ";
                        break;
                    case 1:
                        prefix = "بزرگراه ";
                        break;
                    case 2:
                    case 3:
                        prefix = "خیابان ";
                        break;
                    case 4:
                        prefix = "کوچه ";
                        break;
                }
                String title = resultSet.getString("title");
                // The prefix is added only when the title contains neither it nor the boulevard
                // word, which avoids a doubled prefix. With an empty prefix, contains returns
                // true, so the title is kept unchanged.
                if (title.contains("بلوار") || title.contains(prefix)) {
                    item.setTitle(title);
                } else {
                    item.setTitle(prefix + title);
                }
            }
        } catch (SQLException s) {
            s.printStackTrace();
        }
        return item;
    }
}
