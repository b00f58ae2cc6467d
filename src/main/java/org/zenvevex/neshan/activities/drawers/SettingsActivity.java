/*
 * Builds a settings screen whose switches and radio buttons read and write flags in the private
 * "SETTINGS" shared-preferences file. setupViews loads the font, binds every control, seeds each
 * one from its stored value and only then attaches listeners, so seeding never writes back. The
 * over-zoom switch is shown only when the first layer entry in the raw layer resource allows it,
 * and turning it on needs a dialog confirmation; changes to it set RESULT_OK for the caller. The
 * public static getters let other code read the same flags with their defaults.
 */
package org.zenvevex.neshan.activities.drawers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.zenvevex.neshan.handler.IntentLauncher;
import org.zenvevex.neshan.handler.TrafficSettings;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.model.core.LayerItem;
import org.zenvevex.neshan.util.StringUtils;

public class SettingsActivity extends AppCompatActivity {
    /**
     * The four refresh-time buttons stand, in order, for the stored values 2, 5, 10 and 0. They
     * are fields because each one's listener must uncheck the other three.
     */
    private RadioButton timeRadio1, timeRadio2, timeRadio3, timeRadio4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All view binding and preference wiring happens in setupViews.
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id is the up arrow enabled in setupViews, and here it acts the same as Back.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setupViews() {
        // One typeface, loaded from the asset path held in a string resource, is shared by every
        // label, the toolbar title and the dialog buttons.
        final Typeface typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));
        setContentView( R.layout.activity_settings );

        final SwitchCompat swZoom = findViewById(R.id.zoomSwitch);
        final SwitchCompat swServerConnect = findViewById(R.id.serverConnectedSwitch);
        final SwitchCompat swLayerDisplay = findViewById(R.id.layersDisplaySwitch);

        final SwitchCompat switchMyLocation = findViewById( R.id.myLocationSwitch );
        final SwitchCompat switchNearShake = findViewById(R.id.nearShakeSwitch);
        final SwitchCompat switchMapOverZoom = findViewById( R.id.overZoomSwitch );
        TextView tvSpecialTitle = findViewById(R.id.specialTitleTextView);
        TextView tvUpdateTitle = findViewById(R.id.updateTitleTextView);
        TextView tvUITitle = findViewById(R.id.UITitleTextView);
        TextView tvTime1 = findViewById(R.id.timeTextView1);
        timeRadio1 = findViewById(R.id.timeRadioButton1);
        TextView tvTime2 = findViewById(R.id.timeTextView2);
        timeRadio2 = findViewById(R.id.timeRadioButton2);
        TextView tvTime3 = findViewById(R.id.timeTextView3);
        timeRadio3 = findViewById(R.id.timeRadioButton3);
        TextView tvTime4 = findViewById(R.id.timeTextView4);
        timeRadio4 = findViewById(R.id.timeRadioButton4);

        tvUITitle.setTypeface(typeface);
        tvSpecialTitle.setTypeface(typeface);
        tvUpdateTitle.setTypeface(typeface);
        tvTime1.setTypeface(typeface);
        tvTime2.setTypeface(typeface);
        tvTime3.setTypeface(typeface);
        tvTime4.setTypeface(typeface);
        swZoom.setTypeface(typeface);
        swServerConnect.setTypeface(typeface);
        swLayerDisplay.setTypeface(typeface);
        switchNearShake.setTypeface( typeface );
        switchMyLocation.setTypeface( typeface );
        switchMapOverZoom.setTypeface( typeface );



        Toolbar toolbar = findViewById( com.onesignal.R.id.toolbar );
        toolbar.setTitle(R.string.settings);

        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Apply the app font to the toolbar title, which is only reachable through reflection
        try {
            // The toolbar keeps its title view in a private field. If the field is missing or
            // cannot be accessed, the exception is only printed and the title keeps its default
            // font and size.
            Field f = toolbar.getClass().getDeclaredField("mTitleTextView") ;
            f.setAccessible(true);

            TextView actionBarTextView = (TextView) f.get(toolbar) ;
            actionBarTextView.setTypeface(typeface);
            // setTextSize(float) reads the integer resource as a size in sp.
            actionBarTextView.setTextSize(getResources().getInteger(R.integer.action_title));

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // These states are set before any listener is attached, so loading them does not trigger a
        // save.
        swZoom.setChecked(isZoomEnabled(this));
        swServerConnect.setChecked(isServerConnectivityEnabled(this));
        swLayerDisplay.setChecked(isLayerDisplayEnabled(this));
        switchNearShake.setChecked(isNearShakeEnabled(this));
        switchMyLocation.setChecked( isRoutingFromMyLocation(this) );
        switchMapOverZoom.setChecked( isMapOverZoom(this) );
        // The my-location switch is hidden, but its listener is still attached below.
        switchMyLocation.setVisibility( View.GONE );
        // Only the first entry parsed from the raw layer JSON decides whether over-zoom is
        // offered.
        LayerItem item = LayerItem.parsJsonArray(StringUtils.readRawResource( this, R.raw.layer )).get(0);

        // For example, overZoom 18 with maxZoom 16 shows the switch, while overZoom 0, or overZoom
        // equal to maxZoom, hides it.
        if( item.overZoom != item.maxZoom && item.overZoom != 0)
            switchMapOverZoom.setVisibility( View.VISIBLE );
        else
            switchMapOverZoom.setVisibility( View.GONE );

        switchNearShake.setVisibility( View.VISIBLE );

        swZoom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveZoom(SettingsActivity.this, isChecked);

            }
        });

        swServerConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveServerConnectivity(SettingsActivity.this, isChecked);
            }
        });

        swLayerDisplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveLayerDisplay( SettingsActivity.this, isChecked);
            }
        });

        switchNearShake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveNearShake( SettingsActivity.this, isChecked);
            }
        });

        switchMyLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveRoutingFromMyLocation( SettingsActivity.this, isChecked);
            }
        });

        // A click listener runs only for user taps, not for the setChecked calls made inside it,
        // so those calls cannot re-enter this handler. isChecked() already reports the state after
        // the tap.
        switchMapOverZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enabling over-zoom needs confirmation; the switch stays off until the user agrees
                if( switchMapOverZoom.isChecked() )
                {
                    switchMapOverZoom.setChecked( false );
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setMessage("با فعال سازی این تنظیم نقشه با جزئیات بیشتری و با سطوح پایین‌تر به شما نشان داده می‌شود. دقت کنید که این اطلاعات از سرور اینترنتی پروژه دریافت شده و جهت استفاده‌های بعدی بر روی دستگاه شما ذخیره می‌شود. آیا دوست دارید که این قابلیت فعال شود؟");
                    builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            saveMapOverZoom(SettingsActivity.this, true );
                            // RESULT_OK tells the activity that started this screen that the
                            // over-zoom setting changed.
                            SettingsActivity.this.setResult( SettingsActivity.RESULT_OK );
                            switchMapOverZoom.setChecked( true );
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    // getButton returns the buttons only once the dialog exists, so their
                    // typefaces are set after show().
                    AlertDialog alertDialog = builder.show();
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(typeface);
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(typeface);
                }
                else
                {
                    saveMapOverZoom(SettingsActivity.this, false );
                    SettingsActivity.this.setResult( SettingsActivity.RESULT_OK );
                }
            }
        });

        // If the stored value is none of 2, 5, 10 or 0, no button starts checked.
        switch (TrafficSettings.getTrafficRefreshTime(this)){
            case 2:
                timeRadio1.setChecked(true);
                break;
            case 5:
                timeRadio2.setChecked(true);
                break;
            case 10:
                timeRadio3.setChecked(true);
                break;
            case 0:
                timeRadio4.setChecked(true);
                break;
        }

        // The buttons are not grouped, so exclusivity is done by hand. Unchecking the others fires
        // their listeners with false, which do nothing, so only the chosen value is saved.
        timeRadio1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    timeRadio2.setChecked(false);
                    timeRadio3.setChecked(false);
                    timeRadio4.setChecked(false);
                    saveTrafficRefreshTime(SettingsActivity.this, 2);
                }
            }
        });

        timeRadio2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    timeRadio1.setChecked(false);
                    timeRadio3.setChecked(false);
                    timeRadio4.setChecked(false);
                    saveTrafficRefreshTime(SettingsActivity.this, 5);
                }
            }
        });

        timeRadio3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    timeRadio2.setChecked(false);
                    timeRadio1.setChecked(false);
                    timeRadio4.setChecked(false);
                    saveTrafficRefreshTime(SettingsActivity.this, 10);
                }
            }
        });

        timeRadio4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    timeRadio2.setChecked(false);
                    timeRadio3.setChecked(false);
                    timeRadio1.setChecked(false);
                    saveTrafficRefreshTime(SettingsActivity.this, 0);
                }
            }
        });

        setupDebug();
    }

    private void setupDebug() {
        // The debug section appears only when the launching intent carries show_debug set to true.
        boolean open = getIntent().getBooleanExtra("show_debug", false);
        if(!open)
            return;
        findViewById(R.id.debug_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.showDebug).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentLauncher.openDebug(SettingsActivity.this);
            }
        });
    }

    /**
     * Every setting lives in the same "SETTINGS" file. apply() updates the in-memory values at
     * once and writes to disk in the background.
     */
    private static void saveZoom(Context context, boolean pref) {
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ZOOM", pref);
        editor.apply();
    }

    /**
     * Defaults to true when the key has never been saved.
     */
    public static boolean isZoomEnabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        return preferences.getBoolean("ZOOM", true);
    }

    private static void saveServerConnectivity(Context context, boolean pref) {
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("SERVER_CONNECTIVITY", pref);
        editor.apply();
    }

    /**
     * Defaults to true when the key has never been saved.
     */
    public static boolean isServerConnectivityEnabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        return preferences.getBoolean("SERVER_CONNECTIVITY", true);
    }


    /**
     * This is still saved when toggled, even though its switch is hidden in setupViews.
     */
    private static void saveRoutingFromMyLocation(Context context, boolean pref) {
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("ROUTING_FROM_MY_LOCATION", pref);
        editor.apply();
    }



    private static void saveLayerDisplay(Context context, boolean pref) {
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("LAYER_DISPLAY", pref);
        editor.apply();
    }

    private static void saveNearShake(Context context, boolean pref) {
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("NEAR_SHAKE", pref);
        editor.apply();
    }

    private static void saveMapOverZoom(Context context, boolean pref) {
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("MAP_OVER_ZOOM", pref);
        editor.apply();
    }


    /**
     * Defaults to false. Any exception while reading is printed and false is returned.
     */
    public static boolean isLayerDisplayEnabled(Context context) {
        boolean result = false;
        try {
            SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            result = preferences.getBoolean("LAYER_DISPLAY", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same as isLayerDisplayEnabled: default false, with exceptions swallowed.
     */
    public static boolean isNearShakeEnabled(Context context) {
        boolean result = false;
        try {
            SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
            result = preferences.getBoolean("NEAR_SHAKE", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Defaults to true, so routing starts from the current location unless the user turned it off.
     */
    public static boolean isRoutingFromMyLocation(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        return preferences.getBoolean("ROUTING_FROM_MY_LOCATION", true);
    }

    /**
     * Defaults to false, which keeps the over-zoom switch off until it is confirmed.
     */
    public static boolean isMapOverZoom(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        return preferences.getBoolean("MAP_OVER_ZOOM", false);
    }

    /**
     * Stored as an int; the values written here are 2, 5, 10 or 0.
     */
    private static void saveTrafficRefreshTime(Context context, int minutes){
        SharedPreferences preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("TRAFFIC_REFRESH_TIME", minutes);
        editor.apply();
    }
}
