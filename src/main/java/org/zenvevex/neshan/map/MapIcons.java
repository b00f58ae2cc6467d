/*
 * Resolves map icons and layer metadata from the bundled assets, an on-disk cache and the local
 * SQL database, and builds PoiItem objects from database rows. getIcon turns an icon name into a
 * file name, either directly or through the layers table. It then serves the bitmap from a static
 * in-memory LRU cache, the app cache directory or the assets, filling both caches as it goes.
 * getLayerName and getLayerTitle read the layers table, and getLayerName memoises what it finds in
 * a static map. loadPointsByServer and loadPointById each run one query on VIEW_POINTS_DATA and
 * share readPoint, whose output depends on the static showIds flag.
 */
package org.zenvevex.neshan.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.zenvevex.map.util.BitmapHelper;
import org.zenvevex.neshan.map.markers.PoiItem;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.util.BitmapUtils2;
import org.talsario.core.MapPos;
import org.talsario.graphics.Color;
import org.talsario.styles.MarkerStyle;
import org.talsario.styles.MarkerStyleBuilder;
import org.talsario.utils.BitmapUtils;

public class MapIcons {

    /**
     * Holds up to 50 drawables, counted as entries because sizeOf is not overridden. Keys are the
     * requested icon names, so two names that resolve to the same file get separate entries.
     */
    private static final LruCache<String, BitmapDrawable> iconCache = new LruCache<String, BitmapDrawable>(50);
    /**
     * Stores only names found in the layers table. The fixed street, highway and alley labels are
     * never stored, and neither is the empty result for an unknown layer, so unknown names query
     * the database on every call.
     */
    private static final HashMap<String, String> layerNameCache = new HashMap<>();
    /**
     * When true, readPoint appends each point's server id to its description; it only affects
     * points loaded after it is set.
     */
    public static boolean showIds=false;

    /**
     * Returns null for a null name or when any step throws, such as a missing layers row or a
     * failed asset open. A hit in iconCache returns at once, without touching the disk.
     */
    public static Drawable getIcon(Context context, String iconName) {
        try {
            if (iconName == null) {
                return null;
            }
            BitmapDrawable drawable = iconCache.get(iconName);
            if (drawable != null) {
                return drawable;
            }else{

                String fileName;
                // The listed names are used as file names unchanged, and "empty" maps to the
                // generic marker file. Any other name is treated as a layer table name whose icon
                // column gives the file name; for example "home" reads icons/home.png, while a
                // layer name needs a database lookup first.
                switch (iconName) {
                    case "area":
                    case "street":
                    case "boulevard":
                    case "alley":
                    case "highway":
                        fileName = iconName;
                        break;
                    case "home":
                    case "work":
                    case "busstations":
                    case "bus":
                    case "square":
                        fileName = iconName;
                        break;
                    case "other":
                        fileName = iconName;
                        break;
                    case "empty":
                        fileName = "marker";
                        break;

                    default:
                        fileName = queryIconName(context, iconName);
                }
                context.getCacheDir();
                String iconPath = context.getCacheDir() + "/icons/";
                if (!new File(iconPath + fileName + ".png").exists()) {
                    InputStream ims;
                    try {
                        // When no asset exists for this name, it falls back to icons/marker.png,
                        // so an unknown icon still renders as the generic marker; that bitmap is
                        // then saved under the requested file name.
                        ims = context.getAssets().open("icons/" + fileName + ".png");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ims = context.getAssets().open("icons/marker.png");
                    }
                    Bitmap bitmapImage = BitmapFactory.decodeStream(ims);
                    ims.close();
                    // Writes the bitmap to <cacheDir>/icons/<fileName>.png, so the next miss in
                    // iconCache takes the decodeFile branch below.
                    BitmapUtils2.saveToFile(bitmapImage, iconPath, fileName);
                    BitmapDrawable res = new BitmapDrawable(context.getResources(), bitmapImage);
                    iconCache.put(iconName, res);
                    return res;
                } else {
                    Bitmap bitmap = BitmapFactory.decodeFile(iconPath + fileName + ".png");

                    BitmapDrawable res = new BitmapDrawable(context.getResources(), bitmap);
                    iconCache.put(iconName, res);
                    return res;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

   /**
    * Returns the icon column of the first layers row whose table column equals the trimmed name.
    * An SQLException propagates to getIcon, which then returns null, and the statement is closed
    * in finally either way.
    */
   private static String queryIconName(Context context, String iconName)throws SQLException{
       Connection connection = ServiceFactory.getConnection(context);
       String query = "SELECT * from layers WHERE `table` = ?";
       PreparedStatement preparedStatement = connection.prepareStatement(query);
       try {
       preparedStatement.setString(1, iconName.trim());
         ResultSet rs = preparedStatement.executeQuery();
         rs.next();
       String icon = rs.getString("icon");
       rs.close();
       return icon;
       } finally {
           preparedStatement.close();
       }
   }

    /**
     * iconName must not be null, because a cache miss dereferences it. Returns "" when the layer
     * has no row or the query fails.
     */
    public static String getLayerName(Context context, String iconName) {
        String name = layerNameCache.get(iconName);
        if (name != null)
            return name;
        else if (iconName.equals("street") || iconName.equals("highway")) {
            return "معابر";
        } else if (iconName.equals("alley")) {
            return "محدودها";
        } else {
            try {
                Connection connection = ServiceFactory.getConnection(context);
                String query = "SELECT * from layers WHERE `table` = ?";
                PreparedStatement preparedStatement = connection.prepareStatement(query);
                try {
                preparedStatement.setString(1, iconName.trim());
                ResultSet rs = preparedStatement.executeQuery();
                rs.next();
                // On an empty result, next() leaves the cursor after the last row, so this detects
                // a missing layer and returns "" without caching it.
                if (rs.isAfterLast()) {
                    return "";
                }
                String s = rs.getString(rs.findColumn("name"));
                layerNameCache.put(iconName, s);
                return s;
                } finally {
                    preparedStatement.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return "";
    }


    /**
     * Size is in dp, the marker stays visible when it overlaps others, placement priority is 2 and
     * the colour is opaque white.
     */
    public static MarkerStyle createMarkerStyle(Resources res, int drawableId, float sizeInDp) {
        Drawable drawable = res.getDrawable(drawableId);

        Bitmap bitmap = BitmapHelper.toBitmap(drawable);

        MarkerStyleBuilder builder = new MarkerStyleBuilder();
        builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(bitmap));
        builder.setSize(sizeInDp);
        builder.setHideIfOverlapped(false);
        builder.setPlacementPriority(2);
        builder.setColor(new Color(0xffffffff));

        return builder.buildStyle();
    }


    /**
     * Returns the first point whose server_id matches, or null when nothing matches or the query
     * fails; loadPointById works the same way but filters on id.
     */
    public static PoiItem loadPointsByServer(Context context, int serverId) {
        try {
            Connection connection = ServiceFactory.getConnection(context);
            PreparedStatement preparedStatement = connection.prepareStatement("" +
                    "         SELECT ID,         ST_X(GEOMETRY) as X,        " +
                    "ST_Y(GEOMETRY) as Y,        TYPE,        NAME,        TITLE,        " +
                    "DESCRIPTION,        PLAYER_ID,        PLAYER_NAME,        EDITOR_ID,        " +
                    "EDITOR_NAME,        IS_TRANSPARENT,        SERVER_ID,        `GROUP`,        " +
                    "is_validate,        layer_id  FROM VIEW_POINTS_DATA   WHERE server_id=?");
            try {
            preparedStatement.setInt(1, serverId);
            ResultSet resultSet = preparedStatement.executeQuery();

           return  readPoint(resultSet);
            } finally {
                preparedStatement.close();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static PoiItem loadPointById(Context context, int id) {
            try {
                Connection connection = ServiceFactory.getConnection(context);
                PreparedStatement preparedStatement = connection.prepareStatement("" +
                        "         SELECT ID,         ST_X(GEOMETRY) as X,        " +
                        "ST_Y(GEOMETRY) as Y,        TYPE,        NAME,        TITLE,        " +
                        "DESCRIPTION,        PLAYER_ID,        PLAYER_NAME,        EDITOR_ID,        " +
                        "EDITOR_NAME,        IS_TRANSPARENT,        SERVER_ID,        `GROUP`,        " +
                        "is_validate,        layer_id  FROM VIEW_POINTS_DATA   WHERE id=?");
                try {
                preparedStatement.setInt(1, id);
                ResultSet resultSet = preparedStatement.executeQuery();

               return readPoint(resultSet);
                } finally {
                    preparedStatement.close();
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        return null;
    }


    /**
     * Reads only the first row and ignores any further rows; the caller closes the statement
     * afterwards. Labels such as player_id match the upper-case aliases because JDBC column label
     * lookup ignores case.
     */
    private static PoiItem readPoint(ResultSet resultSet) throws SQLException{
        if (!resultSet.next()) {
            return null;
        }
        MapPos position = new MapPos(resultSet.getDouble("X"), resultSet.getDouble("Y"));

        String layer = resultSet.getString("TYPE");
        String name = resultSet.getString("NAME");
        String title = resultSet.getString("TITLE");
        String description = resultSet.getString("DESCRIPTION");

        int playerId = resultSet.getInt("player_id");
        String playerName = resultSet.getString("player_name");

        int editorId = resultSet.getInt("editor_id");
        String editorName = resultSet.getString("editor_name");

        boolean isTransparent = resultSet.getBoolean("is_transparent");

        int serverId = resultSet.getInt("server_id");

        int group = resultSet.getInt("group");
        int layerid = resultSet.getInt("layer_id");

        // Only a stored value of exactly 1 counts as validated; 0, 2 or NULL (read as 0) give
        // false.
        boolean isValidate = resultSet.getInt("is_validate") == 1;

        // A null description becomes empty first, so the text null is never prepended; with server
        // id 42 the result is a newline, a fixed label and 42.
        if (showIds) {
            if (description == null) {
                description = "";
            }
            description += "\nشناسه:" +serverId ;
        }


        PoiItem pp = new PoiItem(resultSet.getInt("id"), position, title, description, layer, null);
        pp.setPlayerId(playerId);
        pp.setPlayerName(playerName);
        pp.setEditorId(editorId);
        pp.setEditorName(editorName);
        pp.setTransparent(isTransparent);
        pp.setValidate(isValidate);
        pp.setServerId(serverId);
       pp.setGroup(group);
        pp.setName(name);
        pp.setLayerId(layerid);
        return pp;
    }

    /**
     * Returns "" when no row matches or anything is thrown; a null layerId fails on unboxing in
     * setInt and also yields "".
     */
    public static String getLayerTitle(Context context, Integer layerId) {

            try {
                Connection connection = ServiceFactory.getConnection(context);
                PreparedStatement preparedStatement = connection.prepareStatement("" +
                        "SELECT title FROM layers WHERE id=?");
                preparedStatement.setInt(1, layerId);

                ResultSet resultSet = preparedStatement.executeQuery();

                if (resultSet.next()) {
                    return resultSet.getString(1);
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }

        return "";
    }

}
