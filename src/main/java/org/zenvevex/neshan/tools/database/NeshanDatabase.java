/*
 * Opens and prepares the bundled H2 database as a single instance per process. On first
 * construction it checks its arguments, finds its own directory and name fields by reflection and
 * hands them to a NeshanDB. It also unzips the "karaj.zip" asset into the app's databases
 * directory when the database file is missing or the stored version is below 9. getConnection
 * delegates to that NeshanDB and, if opening fails, unzips the asset again and retries once.
 */
package org.zenvevex.neshan.tools.database;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.Connection;

import org.h2.Driver;
import org.zenvevex.nehsan.NeshanDB;
import org.zenvevex.neshan.NeshanConfig;
import org.zenvevex.neshan.data.PaginationLoader;
import org.zenvevex.neshan.tools.ScreenId;
import org.zenvevex.neshan.util.FileUtils;
import org.zenvevex.neshan.util.PreferenceStore;

public class NeshanDatabase {

    private final String databasesDir;
    private final Context context;
    private final String databaseName;
    private NeshanDB database;

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static NeshanDatabase instance;

    /**
     * Only the first call's arguments are used; later calls return the same object, skip
     * validation and ignore any other name or version.
     */
    public static synchronized NeshanDatabase getInstance(Context context, String databaseName, int version) {
        if (instance == null) {
            instance = new NeshanDatabase(context, databaseName, version);
        }
        return instance;
    }

    private NeshanDatabase(Context context, String databaseName, int version) {

        this.context = context;
        this.databaseName = databaseName;

        // If a check fails, the constructor throws and instance stays null, so a later getInstance
        // call tries again.
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }
        if (databaseName == null) {
            throw new IllegalArgumentException("Database name cannot be null");
        }


        databasesDir = context.getApplicationInfo().dataDir + "/databases";
        // Must run after databasesDir and databaseName are assigned, since it finds their fields
        // by comparing the values they hold.
        locateDatabaseFields();

        // H2 stores its data in a file with the .mv.db suffix, so the name "karaj" maps to
        // databases/karaj.mv.db.
        File dbFile = new File(databasesDir + "/" + databaseName + ".mv.db");
        if (!dbFile.exists() || needsUpgrade()) {
            try {
                FileUtils.unzipAsset(context, "karaj.zip", context.getApplicationInfo().dataDir + "/databases");
                // Storing version 9 makes needsUpgrade false on later starts, so the asset is
                // copied once per version. An IOException is only printed, and construction
                // finishes without the copied file.
                PreferenceStore.getInstance(context).putInt(ScreenId.Database, "databaseVersion", 9);
                PaginationLoader.fetchPage(context, 0);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void locateDatabaseFields() {
        Class<?> clazz = NeshanDatabase.class;

        Field[] fields = clazz.getDeclaredFields();
        Field databasesDirField = null;
        Field databaseNameField = null;

        // Each field is read and matched by reference identity (==), so it counts only if it holds
        // the very same String object. If either field is not found, construction fails with
        // IllegalArgumentException.
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                Object value = field.get(this);
                if (value == this.databasesDir) {
                    databasesDirField = field;
                } else if (value == this.databaseName) {
                    databaseNameField = field;
                }

            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        if (databasesDirField == null || databaseNameField == null) {
            throw new IllegalArgumentException("can not found DB Information");
        }

        // Instantiating the H2 driver loads it before the database is opened
        Driver driver = new Driver();
        int majorVersion = driver.getMajorVersion();

        database = new NeshanDB(this, databasesDirField, databaseNameField, NeshanConfig.keyData);
    }

    private boolean needsUpgrade() {
        // An unset version defaults to 0, so a fresh install upgrades. A stored 8 gives 9 > 8,
        // which is true, while a stored 9 gives false.
        return 9 > PreferenceStore.getInstance(context).getInt(ScreenId.Database, "databaseVersion", 0);

    }

    private synchronized Connection openConnection() {
        return database.getConnection();
    }

    /**
     * Any exception from the first open triggers a fresh unzip and a version reset, then one retry
     * outside the try, so a second failure reaches the caller.
     */
    public synchronized Connection getConnection() {
        try {
            return openConnection();

        } catch (Exception e) {
            try {
                FileUtils.unzipAsset(context, "karaj.zip", context.getApplicationInfo().dataDir + "/databases");
                PreferenceStore.getInstance(context).putInt(ScreenId.Database, "databaseVersion", 9);

            } catch (IOException ex) {
                ex.printStackTrace();
            }
            e.printStackTrace();
            return openConnection();
        }
    }
}
