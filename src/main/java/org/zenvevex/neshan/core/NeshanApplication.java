/*
 * Application object that keeps a static reference to itself and loads the native map library when
 * the class is loaded. On start it sets up licensing, logging, crash reporting, background jobs,
 * the location service, push setup and analytics. It also parses two raw JSON resources into the
 * layer list and the right-menu list, which the getters return for the life of the process. Layer
 * lookups by key fall back to the first layer, or the first map of the first layer, when nothing
 * matches, so a miss gives a default entry rather than null.
 */
package org.zenvevex.neshan.core;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.model.core.LayerItem;
import org.zenvevex.neshan.model.core.LayerMapItem;
import org.zenvevex.neshan.model.core.RightMenuItem;
import org.zenvevex.neshan.odmatrix.ODLocationService;
import org.zenvevex.neshan.tools.net.ApiClient;
import org.zenvevex.neshan.util.StringUtils;
import org.talsario.core.LicenseManager;
import org.talsario.utils.Log;

@ReportsCrashes(formUri = "http://bugs.crashreports.example/report.php",
        mode = ReportingInteractionMode.DIALOG,
        resDialogIcon = android.R.drawable.ic_dialog_info,
        resDialogTitle = R.string.crash_dialog_title,
        resDialogText = R.string.crash_dialog_text,
        resToastText = R.string.crash_toast_text,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        resDialogOkToast = R.string.crash_dialog_ok_toast)

public class NeshanApplication extends MultiDexApplication {

    /**
     * Shared monitor exposed for other classes to synchronize on; nothing in this class locks on
     * it.
     */
    public final static Object lock = new Object();
    private static NeshanApplication instance;
    private List<LayerItem> layers;
    private List<RightMenuItem> rightMenuItems;

    public NeshanApplication() {
        super();
        // Assigned in the constructor, so it is set before onCreate runs.
        instance = this;
    }

    static {
        // Runs once when the class is first loaded, so the native library is in place before the
        // constructor or onCreate runs.
        System.loadLibrary("talsario_maps_sdk");
    }


    @Override
    public void onCreate() {
        MultiDex.install(this);
        super.onCreate();

        // The login token is copied into ApiClient once at start; a token saved later reaches this
        // field only if other code sets it again.
        ApiClient.deviceUuid = AppHelper.getLoginToken(this);
        LicenseManager.RegisterLicense(getApplicationContext(),
                "XUmFqbWFuIGluZm9ybWF0aW9uIHN0cnVjdXJlcyA8Y3RvQHJham1hbi5vcmc+IE1hc2hoYWQgTmVzaGFuIA0KbGljZW5zZWQgdG8gTWFzaGhhZCBNdW5pY2lwYWxpdHkgbmVzaGFuIHZlcnNpb24gNy4yMTUNCmJ1aWxkZXIgbnVtYmVyIDAuOTYzNjQ1NQ0KQGFsbG93ZWQgdG86NzQ1OTYzNg0KQG93bmVyPGN0b0ByYWptYW4ub3JnPg0KQGNvbnRhY3Q6MDkzNjQ2NTk0NDENCkBhcHA6cmFqbWFuLm5lc2hhbi5yaXMNCkBlbmdpbmU6cmFqbWFuNw0KQHJldmlzaW9uOjc1NjMxMjU=");

        // All four log levels are switched off, so Log output stays silent for the rest of the
        // process.
        Log.setTag("ris");
        Log.setShowDebug(false);
        Log.setShowInfo(false);
        Log.setShowError(false);
        Log.setShowWarn(false);

        // Crash reporting takes its settings from the ReportsCrashes annotation on this class; in
        // DIALOG mode the user is asked before a report is sent, using the string resources listed
        // there.
        ACRA.init(this);
        AppHelper.scheduleBackgroundJobs(this, false);

        ODLocationService.start(this);
        AppHelper.initOneSignal(this);

        // Analytics setup runs only when getTracker yields a tracker; otherwise it is skipped.
        Tracker tracker = getTracker();
        if (tracker != null) {
            tracker.enableExceptionReporting(true);
            tracker.setClientId(AppHelper.getAndroidId(this));
            tracker.enableAutoActivityTracking(true);
        }

        // Both lists are parsed once here, so the getters return null until onCreate has finished.
        this.layers = LayerItem.parsJsonArray(StringUtils.readRawResource(this, R.raw.layer));
        rightMenuItems = RightMenuItem.parsJsonArray(StringUtils.readRawResource(this, R.raw.menu));


    }

    public synchronized Tracker getTracker() {
        if (StringUtils.isNotEmpty("")) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance((Context) this);
            return analytics.newTracker("");
        }
        return null;
    }

    public List<LayerItem> getLayers() {
        return layers;
    }

    public List<RightMenuItem> getRightMenuItems() {
        return rightMenuItems;
    }

    /**
     * Returns the layer whose key equals the given key; a key rejected by isNotEmpty, or one with
     * no match, yields layers.get(0), which throws if the layer list is empty.
     */
    public LayerItem getLayerItem(String key) {
        if (StringUtils.isNotEmpty(key)) {
            for (LayerItem layer : layers) {
                if (layer.key.equals(key)) {
                    return layer;
                }
            }
        }
        return layers.get(0);
    }

    /**
     * Scans every map of every layer in order and returns the first whose key matches, else the
     * first map of the first layer. The key isn't checked first, so a null key is passed to equals
     * and never matches.
     */
    public LayerMapItem getLayerMapItem(String key) {
        for (LayerItem layer : layers) {
            for (LayerMapItem item : layer.maps) {
                if (item.key.equals(key)) {
                    return item;
                }
            }
        }
        return layers.get(0).maps.get(0);
    }

}
