/*
 * Returns ids of points near a map position that the current player may act on. One query reads up
 * to 100 nearby rows from the local points table into PoiItem objects; after the connection is
 * closed, rows owned or edited by the player, unvalidated, transparent or marked as traps are
 * dropped, and the remaining ids are returned in query order.
 */
package org.zenvevex.neshan.util;

import android.content.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.map.markers.PoiItem;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.talsario.core.MapPos;

public class NearbyPointFinder {

    public static ArrayList<Integer> getNearbyPointIds(Context context, MapPos position) {
        ArrayList<Integer> result = new ArrayList<>();
        try {
            Connection connection = ServiceFactory.getConnection(context);
            // SRID 3857 is Web Mercator, so the 750 buffer is in metres; && keeps geometries that
            // meet that buffer around the point. Rows are sorted transparent first, then by
            // ascending group, before the limit of 100 applies.
            String stmt = " SELECT " +
                    "id, player_id, editor_id, is_transparent, is_validate, `group`, is_trap " +
                    "FROM points " +
                    "WHERE GEOMETRY && ST_BUFFER(ST_GEOMFROMTEXT(?1, 3857), 750) " +
                    "ORDER BY `IS_TRANSPARENT` DESC, `group` ASC LIMIT 100";
            PreparedStatement preparedStatement = connection.prepareStatement(stmt);
            // Locale.US keeps a dot as the decimal separator, giving text such as POINT
            // (5712345.123400 4212345.000000) for the WKT parser.
            preparedStatement.setString(1,
                    String.format(Locale.US, "POINT (%f %f)", position.getX(), position.getY()));

            ResultSet resultSet = preparedStatement.executeQuery();

            List<PoiItem> points = new ArrayList<>();

            while (resultSet.next()) {
                PoiItem point = new PoiItem(resultSet.getInt("id"), null, null, null, null, null);
                point.setPlayerId(resultSet.getInt("player_id"));
                point.setEditorId(resultSet.getInt("editor_id"));
                point.setTransparent(resultSet.getBoolean("is_transparent"));
                // Both 1 and -1 count as validated; 0 and any other value do not.
                point.setValidated(resultSet.getInt("is_validate") == 1 ||
                        resultSet.getInt("is_validate") == -1);
                point.setGroup(resultSet.getInt("group"));
                point.setTrap(resultSet.getInt("is_trap") == 1);
                points.add(point);
            }

            resultSet.close();
            preparedStatement.close();
            connection.close();

            int playerId = UserProfile.getInstance(context).getPlayerId();
            for (PoiItem poiItem : points) {
                // Any one of these five conditions excludes a point.
                if (poiItem.getPlayerId() == playerId ||
                        poiItem.getEditorId() == playerId ||
                        !poiItem.isValidated() ||
                        poiItem.isTransparent() ||
                        poiItem.isTrap()) {
                    continue;
                }
                result.add(poiItem.getId());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
