/*
 * Builds a debug screen. On creation it fills a text view with pack identifiers, two fixed version
 * numbers and every entry of the "NESHAN" shared preferences, and on API 23 and above it asks for
 * external-storage write permission. A backup button replaces a package-named folder on external
 * storage with a fresh copy of app data. A switch writes its state into the static
 * MapIcons.showIds flag.
 */
package org.zenvevex.neshan.activities;

import android.Manifest.permission;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

import org.zenvevex.neshan.data.request.PackManager;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.MapIcons;
import org.zenvevex.neshan.util.FileUtils;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class DebugActivity extends AppCompatActivity {

    private TextView debugText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_debug);

        // Must run before showDebugInfo, which writes into the debugText field that setupViews
        // assigns.
        setupViews();

        showDebugInfo();

        // Runtime permission checks exist only from API 23, the first level above LOLLIPOP_MR1.
        // Request code 1 is never read in this class.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (checkSelfPermission(permission.WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
                if (checkSelfPermission(permission.WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
                    requestPermissions(new String[]{permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
            }
        }

    }

    private void setupViews() {
        Typeface font = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));
        SwitchCompat serverIdSwitch = (SwitchCompat) findViewById(R.id.serverIdSwitch);
        debugText = (TextView) findViewById(R.id.txtDebugView);
        serverIdSwitch.setTypeface(font);
        debugText.setTypeface(font);

        // Copies the app's data directory to external storage
        findViewById(R.id.btnBackupDb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // getDatabasePath gives a file inside the databases directory, so the name "_"
                    // yields a path ending in "/_". The substring below drops that last character,
                    // leaving the directory with a trailing slash.
                    String dbPath = getDatabasePath("_").getPath();
                    File exportDir = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName() + "/");
                    if (exportDir.exists()) {
                        deleteRecursively(exportDir);
                    }
                    // From API 24 the whole getDataDir directory is copied; older versions copy
                    // only the databases directory derived above. Any failure, including missing
                    // permission, is only printed.
                    FileUtils.copyRecursively(Build.VERSION.SDK_INT >= 24 ? getDataDir() : new File(dbPath.substring(0, dbPath.length() - 1)), exportDir);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        serverIdSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                MapIcons.showIds = b;
            }
        });
    }

    /**
     * Children go before their parent because File.delete cannot remove a non-empty directory.
     * listFiles returns null for a plain file, which ends the recursion, and failed deletes are
     * ignored.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    private void showDebugInfo() {
        PackManager packManager = PackManager.getInstance(this);
        StringBuilder builder = new StringBuilder();

        appendLine(builder, "user pack", packManager.getUserId());
        appendLine(builder, "player pack", packManager.getPlayerId());
        // Both values are fixed literals, not read at runtime.
        appendLine(builder, "app version", 18);
        appendLine(builder, "dbVersion", 9);
        // The empty value makes this a header line for the entries that follow.
        appendLine(builder, "shared Prefrences", "");
        appendSharedPreferences(builder);

        debugText.setText(builder);
    }

    private void appendSharedPreferences(StringBuilder builder) {
        for (Map.Entry<String, ?> entry : getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getAll().entrySet()) {
            // The stored routes JSON is replaced by a placeholder; every other value is shown
            // through toString.
            if (!entry.getKey().equals("LAST_ROUTES_JSON")) {
                appendLine(builder, entry.getKey(), entry.getValue().toString());
            } else {
                appendLine(builder, entry.getKey(), "striped json");
            }
        }
    }

    private void appendLine(StringBuilder builder, String key, String value) {
        builder.append(key);
        builder.append(": ");
        builder.append(value);
        builder.append('\n');
    }

    private void appendLine(StringBuilder builder, String key, int value) {
        builder.append(key);
        builder.append(": ");
        builder.append(value);
        builder.append('\n');
    }

}
