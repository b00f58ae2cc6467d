/*
 * Manages the dictionary of per-layer metadata fields: insert, update and delete work on
 * METADATA_DIC rows by id. insert also seeds the METADATA table with the field's default value for
 * each point already on the field's layer, writing the dictionary row first and reusing its id as
 * DIC_ID. Metadata holds one dictionary row parsed from server JSON.
 */
package org.zenvevex.neshan.data.dao;

import android.content.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.json.JSONObject;
import org.zenvevex.neshan.tools.database.ServiceFactory;

public class MetadataDao implements Dao {
    private final Connection connection;

    public MetadataDao(Context context) {
        this.connection = ServiceFactory.getConnection(context);
    }

    /**
     * Touches only METADATA_DIC; this method deletes no METADATA rows.
     */
    public void delete(int id) throws SQLException {
        PreparedStatement statement = connection.prepareStatement("DELETE FROM METADATA_DIC WHERE id=?");
        statement.setInt(1,id);
        statement.execute();
        statement.close();

    }
    public void insert(Metadata metadata) throws SQLException {
        PreparedStatement statement = connection
                .prepareStatement("insert INTO METADATA_DIC (ID,LAYER_ID,FIELDVIEWNAME,FIELDNAME,TYPE,DATA,IS_SHOWED,IS_SEARCH) VALUES (?,?,?,?,?,?,?,?)");
        statement.setInt(1, metadata.getId());
        statement.setInt(2, metadata.getLayerId());
        statement.setString(3, metadata.getFieldViewName());
        statement.setString(4, metadata.getFieldName());
        statement.setString(5, metadata.getType());
        statement.setString(6, metadata.getData());
        statement.setBoolean(7,metadata.isShow());
        statement.setBoolean(8, metadata.isSearch());
        statement.execute();
        statement.close();

        // Reached only from insert and only after the dictionary row is written; a failure in the
        // first statement throws before any value is seeded, and update never seeds values.
        insertMetadataValue(metadata);
    }
    public void update(Metadata metadata) throws SQLException {
        // Numbered placeholders let id bind as ?1 though it sits in the WHERE clause; every other
        // column is overwritten, LAYER_ID included.
        PreparedStatement statement = connection.prepareStatement("UPDATE METADATA_DIC SET LAYER_ID=?2,FIELDVIEWNAME=?3,FIELDNAME=?4,TYPE=?5,DATA=?6,IS_SHOWED=?7,IS_SEARCH=?8 " +
                        "WHERE id=?1");
        statement.setInt(1, metadata.getId());
        statement.setInt(2, metadata.getLayerId());
        statement.setString(3, metadata.getFieldViewName());
        statement.setString(4, metadata.getFieldName());
        statement.setString(5, metadata.getType());
        statement.setString(6, metadata.getData());
        statement.setBoolean(7,metadata.isShow());
        statement.setBoolean(8, metadata.isSearch());
        statement.execute();
        statement.close();
    }
    // Fills the default value in for every existing point of the layer
    private void insertMetadataValue(Metadata metadata) throws SQLException {
        // A null or empty default seeds nothing, while a default of a single space is still
        // written.
        if (metadata.getDefaultValue()==null || metadata.getDefaultValue().length()==0){return;}

        PreparedStatement statement = connection
                .prepareStatement("INSERT INTO METADATA (POINT_ID,DIC_ID,VALUE) SELECT ID,?1,?2 FROM POINTS WHERE LAYER_ID=?3");
        statement.setInt(1, metadata.getId());
        statement.setString(2, metadata.getDefaultValue());
        statement.setInt(3, metadata.getLayerId());
        statement.execute();
        statement.close();

    }

    /**
     * One dictionary entry as the server sends it, filled by fromJson and written by MetadataDao.
     */
    public static class Metadata {


        private int id;
        private int layerId;
        private String fieldName;
        private String fieldViewName;
        private String type;
        private String data;
        private boolean search;
        private boolean show;
        private String defaultValue;

        /**
         * Only an integer equal to 1 sets is_search or is_showed; 0, 2 or any other value gives
         * false. Parsing stops at the first failing key and returns the object with the later
         * fields at their defaults. A JSON null default is kept as null, so no per-point values
         * are written.
         */
        public static Metadata fromJson(JSONObject jsonObject) {
            // Keys are read in this order, so a missing type, for example, also leaves data, both
            // flags and the default unset.
            Metadata metadata = new Metadata();
            try {
                metadata.setId(jsonObject.getInt("id"));
                metadata.setLayerId(jsonObject.getInt("layer_id"));
                metadata.setFieldName(jsonObject.getString("fieldname"));
                metadata.setFieldViewName(jsonObject.getString("view_fieldname"));
                metadata.setType(jsonObject.getString("type"));
                metadata.setData(jsonObject.getString("data"));
                // getInt coerces its input, so 1.0 and the string "1" also count as true.
                metadata.setSearch((jsonObject.getInt("is_search")==1?true:false));
                metadata.setShow((jsonObject.getInt("is_showed")==1?true:false));
                // isNull is true both for a missing key and for a JSON null, so either one leaves
                // the default null.
                metadata.setDefaultValue(jsonObject.isNull("default") ? null : jsonObject.getString("default"));

            } catch (Exception e) {
                e.printStackTrace();
            }
            return metadata;
        }


        @Override
        public String toString() {
            return "Metadata{" +
                    "defaultValue='" + defaultValue + '\'' +
                    ", show=" + show +
                    ", search=" + search +
                    ", data='" + data + '\'' +
                    ", type='" + type + '\'' +
                    ", fieldViewName='" + fieldViewName + '\'' +
                    ", fieldName='" + fieldName + '\'' +
                    ", lid=" + layerId +
                    ", id=" + id +
                    '}';
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getLayerId() {
            return layerId;
        }

        public void setLayerId(int layerId) {
            this.layerId = layerId;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldViewName() {
            return fieldViewName;
        }

        public void setFieldViewName(String fieldViewName) {
            this.fieldViewName = fieldViewName;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public boolean isSearch() {
            return search;
        }

        public void setSearch(boolean search) {
            this.search = search;
        }

        public boolean isShow() {
            return show;
        }

        public void setShow(boolean show) {
            this.show = show;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
        }
    }
}
