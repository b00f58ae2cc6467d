/*
 * Copies one point row from the SQL database into the shared Lucene index, or deletes a point's
 * document by id. indexPoint loads the point, its layer and its concatenated searchable metadata
 * in one query. It then borrows the writer from IndexManager and hands the row to
 * addPointDocument, which builds the stored fields, the searchable fields and a boost. Both public
 * methods release the writer in a finally block.
 */
package org.zenvevex.neshan.index;

import android.content.Context;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;

/**
 * Indexes points for search
 */
public class PointIndexer {

    private final Context context;
    private final Connection connection;

    public PointIndexer(Context context, Connection db) {
        this.context = context;
        connection = db;
    }

    /**
     * Adds a single point with the specified id to index
     */
    public void indexPoint(int pointId) throws IOException, SQLException {
        // The left join keeps points that have no searchable metadata, leaving search null. The
        // join with POINTS excludes rows whose IS_TRAP is 1.
        PreparedStatement statement = connection.prepareStatement("SELECT " +
                "        v.id as POINT_ID," +
                "        v.NAME," +
                "        v.TITLE," +
                "        v.DESCRIPTION," +
                "        p.v as search," +
                "        v.TYPE," +
                "        v.LAYER_ID," +
                "        v.IS_TRANSPARENT," +
                "        LAYERS.ICON," +
                "        LAYERS.TITLE as layer_title," +
                "        LAYERS.ALTER_NAME," +
                "        LAYERS.Boost AS layer_boost," +
                "        LAYERS.RELATED_TITLES," +
                "       st_x(V.GEOMETRY) AS x," +
                "        st_Y(V.GEOMETRY) AS y" +
                "  FROM VIEW_POINTS_DATA v" +
                "       JOIN LAYERS ON v.LAYER_ID = LAYERS.ID" +
                "       LEFT JOIN (" +
                "SELECT" +
                "                    point_id," +
                "                    group_concat(value) AS v" +
                "                  FROM metadata" +
                "                    JOIN METADATA_DIC ON METADATA.DIC_ID = METADATA_DIC.ID" +
                "                  WHERE IS_SEARCH = 1" +
                "                  GROUP BY point_id" +
                "       ) AS p on v.ID = p.POINT_ID JOIN POINTS ct ON v.ID=ct.ID WHERE ct.IS_TRAP!=1 and v.ID = ?");
        statement.setInt(1, pointId);
        ResultSet resultSet = statement.executeQuery();
        try {
            IndexWriter writer = IndexManager.instance.acquireWriter(context);
            if (resultSet.next()) {
                addPointDocument(
                        writer,
                        resultSet.getInt("POINT_ID"),
                        resultSet.getString("title"),
                        resultSet.getString("description"),
                        resultSet.getString("search"),
                        resultSet.getDouble("x"),
                        resultSet.getDouble("y"),
                        resultSet.getString("type"),
                        resultSet.getString("icon"),
                        resultSet.getInt("layer_id"),
                        resultSet.getInt("IS_TRANSPARENT"),
                        resultSet.getString("layer_title"),
                        resultSet.getString("ALTER_NAME"),
                        resultSet.getFloat("layer_boost"), resultSet.getString("related_titles")
                );
            } else {
                throw new IllegalStateException(" not found inserted point in db : " + pointId);
            }
        } finally {
            // Runs on success and on failure, so the writer's reference count drops and the JDBC
            // objects are closed.
            IndexManager.instance.release();
            resultSet.close();
            statement.close();
        }
    }
    public void deletePoint(int pointId) throws IOException {
        // Matches the id field written by addPointDocument, and every document with this id is
        // removed. Finding no match is not an error.
        Term item = new Term("id", Integer.toString(pointId));
        try {
            IndexManager.instance.acquireWriter(context).deleteDocuments(item);
        } finally {
            IndexManager.instance.release();
        }
    }
    /**
     * Adds a single point to the index writer
     */
    private void addPointDocument(IndexWriter indexWriter, int pointId, String title, String description, String search, Double x, Double y, String type, String icon, int layerId, int isTransparent, String layerTitle, String alterTitle, float layerBoost, String relatedTitles) throws IOException {
        // Pads each run of digits (including the ten code points that normalizeChars turns into
        // digits) and slashes with spaces, then collapses repeated spaces. For example,
        // "Block12/3" becomes "Block 12/3", so the number indexes as its own token.
        String name = title.replaceAll("([0-9\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9/]+)", " $1 ").replaceAll("( )+", " ").trim();
        Document doc = new Document();
        // Flag "1" is the value PointSearcher converts into a point PoiItem.
        doc.add(new Field("flag", "1", Field.Store.YES, Field.Index.ANALYZED));
        doc.add(new Field("id", Integer.toString(pointId), Field.Store.YES, Field.Index.ANALYZED));
        // Coordinates, style and layer id are stored but not indexed, so they come back with a hit
        // but cannot be queried.
        doc.add(new Field("x", Double.toString(x), Field.Store.YES, Field.Index.NO));
        doc.add(new Field("y", Double.toString(y), Field.Store.YES, Field.Index.NO));
        doc.add(new Field("type", type, Field.Store.YES, Field.Index.ANALYZED));
        doc.add(new Field("style", icon, Field.Store.YES, Field.Index.NO));
        doc.add(new Field("layer_id", Integer.toString(layerId), Field.Store.YES, Field.Index.NO));
        doc.add(new Field("is_transparent", Integer.toString(isTransparent), Field.Store.YES, Field.Index.ANALYZED));
        if (description != null)
            doc.add(new Field("description", description, Field.Store.YES, Field.Index.NO));
        final StringBuilder nonTitleSearchBuilder = new StringBuilder();
        if (search != null)
            nonTitleSearchBuilder.append(search);
        doc.add(new Field("original_title", name, Field.Store.YES, Field.Index.NO));
        // Parentheses and double quotes become spaces, and this stripped form is what the title
        // field indexes.
        String strippedTitle = name.replaceAll("[\\(\\)\"]", " ");
        String search_title = strippedTitle;
        // relatedTitles must be non-null; it is split on commas and slashes, and each piece is
        // removed from the search title as a substring. For example, related titles "A,B" turn "A
        // Park" into "Park".
        String[] layerTitles = relatedTitles.split("[,/]");
        // remove related layer titles from the searchable title
        for (String t : layerTitles)
            search_title = search_title.replace(t, "").trim();
        search_title = IndexManager.normalizePersian(search_title).trim();
        // If the layer title contains a fixed word, the layer title is prefixed to the search
        // title.
        if(layerTitle.contains("\u0628\u0627\u0646\u06a9"))
            search_title = (layerTitle + " " + search_title).trim();
        // A search title of at most one character counts as empty. The layer title then becomes
        // the title field and the boost is halved, so 2.0 becomes 1.0.
        if (search_title.length() > 1) {
            doc.add(new Field("title", strippedTitle, Field.Store.NO, Field.Index.ANALYZED));
            doc.setBoost(layerBoost);
            nonTitleSearchBuilder.append(" ");
            nonTitleSearchBuilder.append(search_title);
        } else {
            doc.add(new Field("title", layerTitle, Field.Store.NO, Field.Index.ANALYZED));
            doc.setBoost(layerBoost / 2);
        }
        nonTitleSearchBuilder.append(" ");
        nonTitleSearchBuilder.append(layerTitle);
        nonTitleSearchBuilder.append(" ");
        if (alterTitle != null) {
            nonTitleSearchBuilder.append(alterTitle);
            nonTitleSearchBuilder.append(" ");
        }
        if (description != null)
            nonTitleSearchBuilder.append(description);
        String preNormalized = nonTitleSearchBuilder.toString();
        // Applies the same digit padding as the title to the combined metadata, search title,
        // layer title, alternate name and description.
        String prenn = preNormalized.replaceAll("([0-9\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9/]+)", " $1 ");
        String pre = IndexManager.normalizePersian(prenn);
        // If one of three fixed suffix words follows a non-space character, every occurrence of
        // each suffix is repeated after a space. For example, "Xsuffix" becomes "Xsuffix suffix",
        // so the suffix also indexes as a separate token.
        if (pre.matches("\\b(.*)\\S(\u0632\u0627\u062f\u0647|\u0627\u0628\u0627\u062f|\u0634\u0647\u0631)(.*)"))
            pre = pre.replace("\u0627\u0628\u0627\u062f", "\u0627\u0628\u0627\u062f \u0627\u0628\u0627\u062f").replace("\u0634\u0647\u0631", "\u0634\u0647\u0631 \u0634\u0647\u0631").replace("\u0632\u0627\u062f\u0647", "\u0632\u0627\u062f\u0647 \u0632\u0627\u062f\u0647");
        Field field = new Field("search", pre, Field.Store.NO, Field.Index.ANALYZED);
        // DOCS_ONLY keeps neither term frequencies nor positions, so this field can only register
        // that a term is present and cannot match phrases. Matches in it are weighted 0.4.
        field.setIndexOptions(FieldInfo.IndexOptions.DOCS_ONLY);
        field.setBoost(0.4f);
        doc.add(field);
        doc.add(new Field("layer", layerTitle, Field.Store.YES, Field.Index.NO));
        // A null or empty alternate name leaves just the layer title, and the field is weighted 8.
        String layerTitleName = (alterTitle == null || alterTitle.length() <= 0) ? layerTitle : layerTitle + " " + alterTitle;
        Field layerTitleField = new Field("layer_title", layerTitleName, Field.Store.NO, Field.Index.ANALYZED);
        layerTitleField.setIndexOptions(FieldInfo.IndexOptions.DOCS_ONLY);
        layerTitleField.setBoost(8f);
        doc.add(layerTitleField);
        if (isTransparent == 1) {
            // A transparent point keeps a fifth of its boost, so 2.0 becomes 0.4.
            doc.setBoost(doc.getBoost() * .2f);
        }
        indexWriter.addDocument(doc);
    }

}
