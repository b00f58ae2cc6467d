package org.zenvevex.neshan.build;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.h2.tools.RunScript;
import org.h2gis.functions.factory.H2GISFunctions;
import org.zenvevex.neshan.index.IndexManager;
import org.zenvevex.neshan.index.PointIndexer;

import sun.misc.Unsafe;

/**
 * Build step, not part of the app: makes the asset karaj.zip that SplashScreenActivity and NeshanDatabase
 * unzip into the app's databases folder. It creates the H2 database karaj.mv.db (user sa, empty password)
 * from schema.sql and seed.sql, indexes it for search (points with the app's own PointIndexer, streets,
 * bus lines and bus stations as PointSearcher reads them) into the folder karaj/, and zips both with the
 * folder entry first.
 * Arguments: the folder holding the SQL files, a work folder, the zip to write.
 */
public class KarajDatabaseBuilder {

    /** Zoom level stored with every street document. */
    private static final String STREET_LEVEL = "15";

    public static void main(String[] args) throws Exception {
        File sqlDir = new File(args[0]);
        File work = new File(args[1]);
        File zip = new File(args[2]);
        deleteTree(work);
        File databases = new File(work, "databases");
        databases.mkdirs();
        try (Connection connection = DriverManager.getConnection(
                "jdbc:h2:" + databases.getAbsolutePath() + "/karaj", "sa", "")) {
            H2GISFunctions.load(connection);
            H2GISFunctions.unRegisterGeometryType(connection);
            try (Statement statement = connection.createStatement()) {
                statement.execute("DELETE FROM SPATIAL_REF_SYS WHERE SRID NOT IN (3857, 4326)");
            }
            runScript(connection, new File(sqlDir, "schema.sql"));
            runScript(connection, new File(sqlDir, "seed.sql"));
            index(connection, work);
            try (Statement statement = connection.createStatement()) {
                statement.execute("SHUTDOWN DEFRAG");
            }
        }
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("karaj/"));
            for (File file : new File(databases, "karaj").listFiles()) {
                if (!file.getName().equals("write.lock"))
                    addFile(out, "karaj/" + file.getName(), file);
            }
            addFile(out, "karaj.mv.db", new File(databases, "karaj.mv.db"));
        }
    }

    private static void runScript(Connection connection, File file) throws Exception {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            RunScript.execute(connection, reader);
        }
    }

    /**
     * Writes the index where IndexManager keeps it, <dataDir>/databases/karaj: flag 1 points through
     * PointIndexer, flag 0 streets, flag 2 bus lines, flag 3 bus stations.
     */
    private static void index(Connection connection, File dataDir) throws Exception {
        // ApplicationInfo's constructor calls into Android's native code, which a build JVM lacks:
        // the object is allocated without it, only dataDir is read.
        java.lang.reflect.Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        ApplicationInfo info = (ApplicationInfo) ((Unsafe) unsafeField.get(null)).allocateInstance(ApplicationInfo.class);
        info.dataDir = dataDir.getAbsolutePath();
        Context context = new ContextWrapper(null) {
            @Override
            public ApplicationInfo getApplicationInfo() {
                return info;
            }
        };
        IndexWriter writer = IndexManager.instance.acquireWriter(context);
        try {
            PointIndexer indexer = new PointIndexer(context, connection);
            for (ResultSet points = query(connection, "SELECT ID FROM POINTS WHERE IS_TRAP = 0 ORDER BY ID");
                 points.next(); ) {
                indexer.indexPoint(points.getInt(1));
            }
            for (ResultSet road = query(connection, "SELECT ID, TITLE, \"TYPE\", ST_X(ST_Centroid(GEOMETRY)), "
                    + "ST_Y(ST_Centroid(GEOMETRY)) FROM ROADS ORDER BY ID"); road.next(); ) {
                Document doc = document("0", road.getString(1), road.getString(2));
                stored(doc, "type", road.getString(3));
                stored(doc, "level", STREET_LEVEL);
                stored(doc, "x", Double.toString(road.getDouble(4)));
                stored(doc, "y", Double.toString(road.getDouble(5)));
                writer.addDocument(doc);
            }
            for (ResultSet line = query(connection, "SELECT ID, TITLE, LINE_NUMBER FROM BUS_LINES ORDER BY ID");
                 line.next(); ) {
                Document doc = document("2", line.getString(1), line.getString(2));
                stored(doc, "line_number", line.getString(3));
                writer.addDocument(doc);
            }
            for (ResultSet station = query(connection, "SELECT ID, TITLE, LINES, ST_X(GEOMETRY), ST_Y(GEOMETRY) "
                    + "FROM BUS_STATIONS ORDER BY ID"); station.next(); ) {
                Document doc = document("3", station.getString(1), station.getString(2));
                stored(doc, "lines", station.getString(3));
                stored(doc, "x", Double.toString(station.getDouble(4)));
                stored(doc, "y", Double.toString(station.getDouble(5)));
                writer.addDocument(doc);
            }
        } finally {
            IndexManager.instance.release();
        }
    }

    private static ResultSet query(Connection connection, String sql) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        return statement.executeQuery();
    }

    /** A document with the fields every kind has; its id is stored only, so deleting a point never hits it. */
    private static Document document(String flag, String id, String title) {
        Document doc = new Document();
        doc.add(new Field("flag", flag, Field.Store.YES, Field.Index.ANALYZED));
        stored(doc, "id", id);
        stored(doc, "original_title", title);
        doc.add(new Field("title", IndexManager.normalizePersian(title), Field.Store.NO, Field.Index.ANALYZED));
        return doc;
    }

    private static void stored(Document doc, String name, String value) {
        if (value != null)
            doc.add(new Field(name, value, Field.Store.YES, Field.Index.NO));
    }

    private static void addFile(ZipOutputStream out, String name, File file) throws Exception {
        out.putNextEntry(new ZipEntry(name));
        Files.copy(file.toPath(), out);
        out.closeEntry();
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        file.delete();
    }
}
