/*
 * Shows the splash screen and decides whether startup work is needed before the main activity
 * opens. On first start, when the bundled database version is newer than the stored one, or when
 * any map in the raw map list has a newer version, a background task prepares map assets, unzips
 * the database if needed and runs a test query. Otherwise, or once that task succeeds, the loading
 * row is hidden and the main activity opens after a delay. A failed load shows an error dialog
 * whose text depends on free disk space, and closing that dialog ends the activity.
 */
package org.zenvevex.neshan.activities;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;

import org.zenvevex.neshan.handler.IntentLauncher;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.model.core.MapItem;
import org.zenvevex.neshan.tools.ScreenId;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.util.FileUtils;
import org.zenvevex.neshan.util.MapLayers;
import org.zenvevex.neshan.util.PreferenceStore;
import org.zenvevex.neshan.util.StringUtils;

public class SplashScreenActivity extends AppCompatActivity {
    /**
     * Holds the last value read by checkFirstStart.
     */
    private boolean firstStart;
    /**
     * True when the stored database version is below the bundled one; it is set in onCreate and
     * read by DatabaseLoadTask on a worker thread.
     */
    private boolean needsDatabaseCopy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Typeface typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));
        TextView tv1 = (TextView) findViewById(R.id.tv1);
        tv1.setTypeface(typeface);
        TextView tv2 = (TextView) findViewById(R.id.tv2);
        tv2.setTypeface(typeface);
        ((ProgressBar)findViewById(com.onesignal.R.id.progressBar)).getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);

        // 9 is the version of the bundled database
        needsDatabaseCopy = 9 > PreferenceStore.getInstance(this).getInt(ScreenId.Database, "databaseVersion", 0);
        // Evaluation stops at the first true: checkFirstStart always runs and clears the
        // first-start flag, while hasMapUpdates runs only when neither earlier check is true; any
        // true starts the load task on the thread pool.
        if (checkFirstStart() || needsDatabaseCopy || hasMapUpdates()) {
            new DatabaseLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            findViewById(R.id.llFL).setVisibility(View.GONE);
            // A launch whose intent carries an "action" extra waits 500 ms instead of 1500 ms
            // before the main screen opens.
            final boolean fromNotification = getIntent().hasExtra("action");
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The launching intent is handed to IntentLauncher along with this activity,
                    // which then finishes.
                    IntentLauncher.openMainActivityWithIntent(SplashScreenActivity.this, getIntent());
                    SplashScreenActivity.this.finish();
                }
            }, fromNotification ? 500 : 1500);
        }
    }

    /**
     * Runs the asset and database work off the UI thread and reports whether the test query
     * succeeded.
     */
    private class DatabaseLoadTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void[] voids) {
            try {
                MapLayers.prepareAssets(getBaseContext());
                if (needsDatabaseCopy) {
                    FileUtils.unzipAsset(getBaseContext(), "karaj.zip", getApplicationInfo().dataDir + "/databases");
                    // The version is recorded only after the unzip returns, because an exception
                    // skips this line, so the copy is retried on the next launch.
                    PreferenceStore.getInstance(getBaseContext()).putInt(ScreenId.Database, "databaseVersion", 9);
                }
                // Test query to check that the database can be opened
                Statement stmt = ServiceFactory.getConnection(getBaseContext()).createStatement();
                try {
                    // The query must return its own literal value; any other value gives false,
                    // while an empty result falls through to return true.
                    ResultSet rs = stmt.executeQuery("select 13");
                    if (rs.next()) {
                        int count = rs.getInt(1);
                        return count == 13;
                    }
                } finally {
                    // The statement is closed even when executeQuery throws or the early return
                    // runs.
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including one from prepareAssets or the unzip, reports failure
                // and leads to the error dialog.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread, so onDatabaseReady can touch the views.
            onDatabaseReady(result);
        }

        protected void onDatabaseReady(Boolean result) {
            super.onPostExecute(result);
            // On success the loading row is hidden and the main screen opens after a fixed 1500 ms
            // delay.
            if (result) {
                findViewById(R.id.llFL).setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        IntentLauncher.openMainActivityWithIntent(SplashScreenActivity.this, getIntent());
                        SplashScreenActivity.this.finish();
                    }
                }, 1500);
            } else {
                showErrorDialog();
            }
        }
    }

    private void showErrorDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.error));
        final String path = getApplicationInfo().dataDir + "/databases";
        // With less than 40 MB free in the databases directory the message points to disk space;
        // otherwise it reports that the database could not be opened.
        if (availableSpaceMb(new File(path)) < 40) {
            builder.setMessage(getResources().getString(R.string.error_disk_size));
        } else {
            builder.setMessage(getResources().getString(R.string.error_open_database));
        }
        // Both the button and any cancel, such as back, finish the activity, so startup never
        // continues past a failed load.
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                SplashScreenActivity.this.finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                SplashScreenActivity.this.finish();
            }
        });
        builder.show();
    }

    /**
     * Returns the free space of the file system holding path, in MB; for example 10240 available
     * blocks of 4096 bytes give 41,943,040 bytes / 1,048,576 = 40.0. The long-returning getters
     * are used from API 18 on, and the int-returning ones before that.
     */
    public static float availableSpaceMb(final File path) {
        final StatFs stat = new StatFs(path.getPath());
        long blockSize;
        long availableBlocks;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }
        return (availableBlocks * blockSize) / (1024f * 1024f);
    }

    private boolean checkFirstStart() {
        // Defaults to true when the key is absent, and the flag is cleared at once, so a launch
        // whose load task fails does not count as a first start the next time.
        firstStart = PreferenceStore.getInstance(this).getBoolean(ScreenId.Splash, "firstStart", true);
        if (firstStart) {
            PreferenceStore.getInstance(this).putBoolean(ScreenId.Splash, "firstStart", false);
        }

        return firstStart;
    }

    protected boolean hasMapUpdates() {
        // Compares each map's version in the raw JSON with the one stored under its key, 0 if
        // absent: a map at version 3 with a stored 2 returns true at once, and if no map is newer
        // than its stored version the result is false.
        for (MapItem mapItem : MapItem.parsJsonArray(StringUtils.readRawResource(this, R.raw.map))) {
            if (mapItem.version > PreferenceStore.getInstance(this).getInt(ScreenId.Map, StringUtils.toMapKey(mapItem.name), 0))
                return true;
        }
        return false;
    }
}
