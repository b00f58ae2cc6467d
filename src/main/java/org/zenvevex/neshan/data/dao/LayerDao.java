/*
 * Stores map layer definitions: insert and update write fourteen columns from a Layer2 parsed from
 * server JSON, and delete removes a layer by id. Both write methods bind the same values in the
 * same order, insert positionally and update through numbered placeholders with the id as ?1.
 */
package org.zenvevex.neshan.data.dao;

import android.content.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.json.JSONObject;
import org.zenvevex.neshan.tools.database.ServiceFactory;

public class LayerDao implements Dao {
    /**
     * Obtained from ServiceFactory at construction and used by every statement this DAO prepares.
     */
    private final Connection connection;

    public LayerDao(Context context) {
        this.connection = ServiceFactory.getConnection(context);
    }

    /**
     * Touches only the LAYERS row with this id.
     */
    public void delete(int id) throws SQLException {
        PreparedStatement statement = connection.prepareStatement("DELETE FROM LAYERS WHERE id=?");
        statement.setInt(1,id);
        statement.execute();
        statement.close();

    }

    public  void insert(Layer2 layer2) throws SQLException {
        // The fourteen positional placeholders follow the column list, so each setX(n) must stay
        // in step with the n-th column named here.
        PreparedStatement statement = connection.prepareStatement("INSERT INTO LAYERS (ID, NAME, `TABLE`, `TYPE`, ICON, ISGAMIFICATION, TITLE, SIMILAR, ALTER_NAME, ZOOM_LEVEL_ICON_VISIBILITY, ZOOM_LEVEL_TEXT_VISIBILITY, FLAG, BOOST,RELATED_TITLES) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        statement.setInt(1, layer2.getId());
        // The outer class may read the nested class's private fields directly, so no getters are
        // needed here.
        statement.setString(2, layer2.name);
        statement.setString(3, layer2.table);
        statement.setString(4, layer2.type);
        statement.setString(5, layer2.table);
        // gamification is the raw is_gamification integer from the JSON, stored as is.
        statement.setInt(6, layer2.gamification);
        statement.setString(7, layer2.title);
        statement.setString(8, layer2.similar);
        statement.setString(9, layer2.alterName);
        statement.setInt(10, layer2.zoomLevelIconVisibility);
        statement.setInt(11, layer2.zoomLevelTextVisibility);
        statement.setInt(12, layer2.flag);
        // boost was narrowed from a JSON double to float in fromJson, so it is stored with float
        // precision.
        statement.setFloat(13, layer2.boost);
        statement.setString(14, layer2.relatedTitles);
        statement.execute();
        statement.close();
    }

    public void update(Layer2 layer2) throws SQLException {
        // With numbered placeholders ?1 to ?14, each setX index names its placeholder directly, so
        // id is bound first though it appears last in the WHERE clause; an id with no row updates
        // nothing.
        PreparedStatement statement = connection.prepareStatement("UPDATE LAYERS SET NAME=?2, `TABLE`=?3, `TYPE`=?4, ICON=?5, ISGAMIFICATION=?6, TITLE=?7, SIMILAR=?8, ALTER_NAME=?9, ZOOM_LEVEL_ICON_VISIBILITY=?10, ZOOM_LEVEL_TEXT_VISIBILITY=?11, FLAG=?12,  BOOST=?13,  RELATED_TITLES=?14  WHERE id=?1");
        statement.setInt(1, layer2.getId());
        statement.setString(2, layer2.name);
        statement.setString(3, layer2.table);
        statement.setString(4, layer2.type);
        statement.setString(5, layer2.table);
        statement.setInt(6, layer2.gamification);
        statement.setString(7, layer2.title);
        statement.setString(8, layer2.similar);
        statement.setString(9, layer2.alterName);
        statement.setInt(10, layer2.zoomLevelIconVisibility);
        statement.setInt(11, layer2.zoomLevelTextVisibility);
        statement.setInt(12, layer2.flag);
        statement.setFloat(13, layer2.boost);
        statement.setString(14, layer2.relatedTitles);
        statement.execute();
        statement.close();
    }


    /**
     * A layer as the server sends it; fromJson fills it and LayerDao writes it.
     */
    public static class Layer2 {

        /**
         * Server id, bound to ID by insert and to the WHERE clause by update.
         */
        private int id;
        private String name;
        private String table;
        private String type;
        /**
         * Filled from layer_icon.
         */
        private String iconUrl;
        private int gamification;
        private String title;
        private String similar;
        private String alterName;
        private int zoomLevelIconVisibility;
        private int zoomLevelTextVisibility;
        private int flag;
        private float boost;
        /**
         * Kept as the raw related_titles string; nothing splits it here.
         */
        private String relatedTitles;

        /**
         * Keys are read in the order shown, and parsing stops at the first missing or mistyped
         * one, so JSON without altername gives an object whose alter name, gamification, icon,
         * zoom levels, flag, boost and related titles are still 0 or null. Android's org.json
         * getInt and getDouble also accept numeric strings.
         */
        public static Layer2 fromJson(JSONObject jsonObject) {
            Layer2 layer = new Layer2();
            try {
                layer.setId(jsonObject.getInt("id"));
                layer.setName(jsonObject.getString("name"));
                layer.setTitle(jsonObject.getString("title"));
                layer.setType(jsonObject.getString("type"));
                layer.setTable(jsonObject.getString("table"));
                layer.setSimilar(jsonObject.getString("similar"));
                layer.setAlterName(jsonObject.getString("altername"));
                layer.setGamification(jsonObject.getInt("is_gamification"));
                layer.setIconUrl(jsonObject.getString("layer_icon"));
                layer.setZoomLevelIconVisibility(jsonObject.getInt("zoom_level_icon_visibility"));
                layer.setZoomLevelTextVisibility(jsonObject.getInt("zoom_level_text_visibility"));
                layer.setFlag(jsonObject.getInt("flag"));
                // getDouble followed by a cast to float: 1.25 stays exactly 1.25, while 0.1
                // becomes the nearest float value.
                layer.setBoost((float) jsonObject.getDouble("boost"));
                layer.setRelatedTitles(jsonObject.getString("related_titles"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return layer;
        }

        @Override
        public String toString() {
            return "Layer{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    ", table='" + table + '\'' +
                    ", type='" + type + '\'' +
                    ", iconURL='" + iconUrl + '\'' +
                    ", gamification=" + gamification +
                    ", title='" + title + '\'' +
                    ", similar='" + similar + '\'' +
                    ", alterName='" + alterName + '\'' +
                    ", zoomLevelIconVisibility=" + zoomLevelIconVisibility +
                    ", zoomLevelTextVisibility=" + zoomLevelTextVisibility +
                    ", flag=" + flag +
                    ", boost=" + boost +
                    ", relatedTitles=" + relatedTitles +
                    '}';
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getTable() {
            return table;
        }

        public void setTable(String table) {
            this.table = table;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        public int getGamification() {
            return gamification;
        }

        public void setGamification(int gamification) {
            this.gamification = gamification;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSimilar() {
            return similar;
        }

        public void setSimilar(String similar) {
            this.similar = similar;
        }

        public String getAlterName() {
            return alterName;
        }

        public void setAlterName(String alterName) {
            this.alterName = alterName;
        }

        public int getZoomLevelIconVisibility() {
            return zoomLevelIconVisibility;
        }

        public void setZoomLevelIconVisibility(int zoomLevelIconVisibility) {
            this.zoomLevelIconVisibility = zoomLevelIconVisibility;
        }

        public int getZoomLevelTextVisibility() {
            return zoomLevelTextVisibility;
        }

        public void setZoomLevelTextVisibility(int zoomLevelTextVisibility) {
            this.zoomLevelTextVisibility = zoomLevelTextVisibility;
        }

        public int getFlag() {
            return flag;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public float getBoost() {
            return boost;
        }

        public void setBoost(float boost) {
            this.boost = boost;
        }

        public String getRelatedTitles() {
            return relatedTitles;
        }

        public void setRelatedTitles(String relatedTitles) {
            this.relatedTitles = relatedTitles;
        }
    }

}
