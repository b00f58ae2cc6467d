/*
 * Runs text searches against the shared point index and turns each hit into a PoiItem.
 * searchLimited holds the IndexManager writer for the whole search. runQuery builds a Lucene query
 * string from the normalized text and an optional flag filter, then searches a near-real-time
 * reader opened from that writer. documentToPoint opens a reader again to load each hit's stored
 * fields, and builds an item according to the document's flag. Because the outer acquire keeps the
 * reference count above zero, the inner acquire and release pairs never close the writer
 * mid-search.
 */
package org.zenvevex.neshan.index;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.fa.PersianAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.Version;
import org.zenvevex.neshan.map.markers.PoiItem;
import org.zenvevex.neshan.util.StringUtils;
import org.talsario.core.MapPos;

public class PointSearcher {

    private final Context context;

    public PointSearcher(Context context) {
        this.context = context;
    }

    /**
     * Searches the index for points matching the specified query string,
     * limited to the specified maximum number of results
     *
     * @param maxResults       maximum number of results to return
     * @param layersId         flags to filter results by, all when empty
     */
    public ArrayList<PoiItem> searchLimited(String query, int maxResults, ArrayList<Integer> layersId) throws IOException, ParseException {
        try {
            IndexManager.instance.acquireWriter(context);
            ArrayList<PoiItem> results = new ArrayList<>();
            try {
                // If runQuery throws BooleanQuery.TooManyClauses, the loop never runs and an empty
                // list is returned. A hit whose conversion throws is logged and skipped, while
                // other exceptions propagate after the writer is released.
                for (ScoreDoc scoreDoc : runQuery(query, maxResults, layersId).scoreDocs) {
                    try {
                        results.add(documentToPoint(scoreDoc));
                    } catch (Exception e) {
                        Log.e("PointSearch", "error trying to getPoint: " + e.getMessage());
                    }
                }
            }catch (BooleanQuery.TooManyClauses e) {
                e.printStackTrace();
            }
            return results;
        } finally {
            IndexManager.instance.release();
        }
    }

    public List<PoiItem> search(String query, ArrayList<Integer> layersId) throws IOException, ParseException {
    return searchLimited(query,1000, layersId);
}

    /**
     * runs a lucene query and returns found documents
     */
    private TopDocs runQuery(String query, int maxResults, ArrayList<Integer> layersId) throws IOException, ParseException {
        // Applies the same normalization as indexing, so characters rewritten at index time also
        // match here; slashes become dots.
        String q = IndexManager.normalizePersian(query).replace("/", ".");
        String suffixed = "";
        // Splits the query only when it does not start with one of three fixed suffix words but
        // contains one, cutting the text before each suffix. For example, "Xsuffix" gives the
        // parts "X" and "suffix" and the clause " +X +suffix".
        if (q.matches("\\b(?!\u0632\u0627\u062f\u0647|\u0627\u0628\u0627\u062f|\u0634\u0647\u0631)(.*)( *)(\u0632\u0627\u062f\u0647|\u0627\u0628\u0627\u062f|\u0634\u0647\u0631)(.*)")) {
            String[] parts = q.replace("\u0627\u0628\u0627\u062f", " \u0627\u0628\u0627\u062f").replace("\u0634\u0647\u0631", " \u0634\u0647\u0631").replace("\u0632\u0627\u062f\u0647", " \u0632\u0627\u062f\u0647").split(" ");
            StringBuilder builder = new StringBuilder();
            for (String part : parts)
                builder.append(" +").append(part);
            suffixed = builder.toString();
        }
        String[] words = q.split(" ");
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        for (String word : words)
            builder.append(" +").append(word);
        String term = builder.append(")").toString();
        // For "a b" this yields title:"a b" OR title:( +a +b) OR layer_title:(( +a +b))^10 OR
        // search:( +a +b) and one more field. An exact title phrase, or all the words in any one
        // of these fields, can match.
        q = String.format("title:\"%1$s\" OR title:%2$s OR layer_title:(%2$s)^10 OR search:%2$s OR othername:%2$s", q, term);
        if (suffixed.length() > 1)
            q += " OR title:(" + suffixed + ")^5";

        // An empty list means no filtering. Otherwise [4, 7] becomes "(flag:4 OR flag:7) AND
        // (...)", so a hit must carry one of the listed flags.
        if (!layersId.isEmpty()) {
            StringBuilder builderLayer = new StringBuilder();
            for (Integer filter : layersId) {
                if (layersId.indexOf(filter) == 0) {
                    builderLayer.append("(");
                } else {
                    builderLayer.append(" OR ");
                }
                builderLayer.append("flag:");
                builderLayer.append(filter);
                if (layersId.indexOf(filter) == layersId.size() - 1) {
                    builderLayer.append(")");
                }
            }
            q = builderLayer.toString() + " AND (" + q + ")";
        }
        PersianAnalyzer analyzer = new PersianAnalyzer(Version.LUCENE_36);
        QueryParser parser = new QueryParser(Version.LUCENE_36, "title", analyzer);
        // Multi-term queries such as wildcards expand into scoring boolean clauses, which is what
        // can raise the TooManyClauses that searchLimited catches.
        parser.setMultiTermRewriteMethod(MultiTermQuery.SCORING_BOOLEAN_QUERY_REWRITE);
        //creating query
        Query query2;
        try {
            IndexWriter writer = IndexManager.instance.acquireWriter(context);
            // Opening the reader from the writer with deletes applied lets the search see changes
            // that are not yet committed.
            IndexReader reader = IndexReader.open(writer, true);
            try {
                IndexSearcher searcher = new IndexSearcher(reader);
                query2 = parser.parse(q);
                Log.e("POINTSEARCH doSearch", "doSearch: " + query2);
                return searcher.search(query2, maxResults);
            } finally {
                reader.close();
            }
        } finally {
            IndexManager.instance.release();
        }
    }
    /**
     * Converts a found document into a PoiItem instance
     */
    private PoiItem documentToPoint(ScoreDoc scoreDoc) throws IOException {
        Document doc;
        try {
            IndexWriter writer = IndexManager.instance.acquireWriter(context);
            IndexReader reader = IndexReader.open(writer, true);
            try {
                IndexSearcher searcher = new IndexSearcher(reader);
                doc = searcher.doc(scoreDoc.doc);
            } finally {
                reader.close();
            }
        } finally {
            IndexManager.instance.release();
        }
        MapPos mapPos ;
        double x;
        double y;
        // A missing or unparsable coordinate leaves the item without a position instead of
        // dropping the hit.
        try {
            x = Double.parseDouble(doc.get("x"));
            y = Double.parseDouble(doc.get("y"));
            mapPos = new MapPos(x, y);
        }catch (Exception err){
            mapPos = null;
            Log.e("PointSearch","Flag 2 => no x or y exists");
        }
        String name = doc.get("original_title");
        PoiItem item = null;
        // A flag "1" document whose type is busstations, in any letter case, matches no branch
        // below, so the method returns null; any flag outside 0 to 3 does the same.
        if (doc.get("flag").equals("1") && !doc.get("type").toLowerCase().equals("busstations")) {
            int id = Integer.parseInt(doc.get("id"));
            String style = (doc.get("type"));
            String description = doc.get("description");
            item = new PoiItem(id, mapPos, name, description, style, "");
            item.setLayerId(Integer.parseInt(doc.get("layer_id")));
            item.setLayerTitle(doc.get("layer"));
            item.setTransparent("1".equals(doc.get("is_transparent")));
            item.setScore(scoreDoc.score);
        } else if (doc.get("flag").equals("0")) {
            int id = Integer.parseInt(doc.get("id"));
            int type = Integer.parseInt(doc.get("type"));
            int level = Integer.parseInt(doc.get("level"));
            String zone = doc.get("zone");
            String region = doc.get("REGION");
            // If both zone and region are set, they form a combined label. Otherwise a non-empty
            // region other than "0" labels the item alone, and failing that a non-empty zone does.
            if (StringUtils.isNotEmpty(zone) && StringUtils.isNotEmpty(region))
                zone = String.format("\u0645\u0646\u0637\u0642\u0647 %s - \u0645\u062d\u0644\u0647 %s", region, zone);
            else if (!(!StringUtils.isNotEmpty(region) || region.equals("0") || "karaj".equals("kashan")))
                zone = "\u0645\u0646\u0637\u0642\u0647 " + region;
            else if (StringUtils.isNotEmpty(zone) && !"karaj".equals("kashan"))
                zone = "\u0645\u062d\u0644\u0647 " + zone;
            // The numeric type is mapped twice; for example, type 2 gives street type "boulevard"
            // and road class "highway".
            item = new PoiItem(id, mapPos, name, zone, getStreetType(type), getRoadClass(type));
            item.setLevel((float) level);
            item.setPoint(false);
            item.setStreet(true);
            item.setScore(scoreDoc.score);
        } else if (doc.get("flag").equals("2")) {
            doc.get("type");
            String busNumber = doc.get("line_number").replace(" ", "").replace("\u062e\u0637", "");
            // A trailing ".0" is dropped only from the description, so "12.0" shows as "12" while
            // setLineNumber keeps "12.0".
            String description = "\u0634\u0645\u0627\u0631\u0647 \u062e\u0637 : " + ((busNumber.indexOf(".0") == busNumber.length()-2)?busNumber.replace(".0", ""):busNumber);
            int poiId = StringUtils.extractId(doc.get("id"));
            String tailPoiRef = StringUtils.extractRef(doc.get("id"));
            item = new PoiItem(poiId, null, name, description, "bus", "bus", tailPoiRef);
            item.setBusLine(true);
            item.setLineNumber(busNumber);
        } else if (doc.get("flag").equals("3")) {
            int id = Integer.parseInt(doc.get("id"));
            doc.get("type");
            String description = doc.get("lines");
            name = "\u0627\u06cc\u0633\u062a\u06af\u0627\u0647 " + name;
            description = "\u062e\u0637 \u0647\u0627 : " + description;
            item = new PoiItem(id, mapPos, name, description, "busstations", "busstations");
            item.setBusStation(true);
        }
        if (item != null)
            item.setDistance(-1.0);
        return item;
    }

    /**
     * Codes -1 through 4 each get their own type; any other code, including 5, falls back to
     * "street".
     */
    private String getStreetType(int type) {
        switch (type) {
            case 0:
                return "square";
            case 3:
                return "street";
            case 4:
                return "alley";
            case 2:
                return "boulevard";
            case 1:
                return "highway";
            case -1:
                return "area";
            default:
                return "street";
        }
    }

    /**
     * Differs from getStreetType: type 2 is a "boulevard" there but a "highway" class here, and -1
     * is "area" there but "alley" here.
     */
    private String getRoadClass(int type) {
        switch (type) {
            case 0:
                return "highway";
            case 1:
                return "highway";
            case 2:
                return "highway";
            case 3:
                return "street";
            case 4:
                return "street";
            case 5:
                return "street";
            case -1:
                return "alley";
            default:
                return "street";
        }
    }

}
