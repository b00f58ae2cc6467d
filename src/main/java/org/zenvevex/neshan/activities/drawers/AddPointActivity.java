/*
 * Hosts a paged, non-swipeable flow for adding or editing a map point, with pages from
 * AddPointPagerAdapter chosen by the integer "type" extra. onCreate reads the extras each type
 * needs, looks up the layer in the database for types that edit an existing point, and then builds
 * the toolbar and pager. The step fragments share state through this activity's getters and
 * setters: coordinates, point id, layer, map camera, nearby points and image paths. The activity
 * also chains image pick, capture and crop results into the step-4 fragment, and checks an edited
 * position against the stored location with a limit that depends on the user's level.
 */
package org.zenvevex.neshan.activities.drawers;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;

import org.zenvevex.neshan.addpoint.ui.AddPointPagerAdapter;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.fragments.drawers.addpoint.AddPointStep4Fragment;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.MapIcons;
import org.zenvevex.neshan.map.markers.PoiItem;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.util.BitmapUtils2;
import org.zenvevex.neshan.widget.NonSwipeableViewPager;
import org.talsario.core.MapPos;

public class AddPointActivity extends AppCompatActivity {


    /**
     * Package-visible so it can be reached from outside; onActivityResult uses it to find the
     * fragment currently shown.
     */
    AddPointPagerAdapter pagerAdapter;
    private NonSwipeableViewPager viewPager;
    /**
     * The -1 values stay for types that do not pass coordinates or ids. isDistanceValid treats a
     * pointId of zero or below as a point with no stored location.
     */
    private double pointX = -1f;
    private double pointY = -1f;
    private int pointId = -1;
    private int type;
    private Toolbar toolbar;
    private Typeface typeface;
    private ArrayList<PoiItem> points;
    private int layerId = -1;
    private float mapZoom;
    private float mapRotate;
    private double mapCenterX;
    private double mapCenterY;
    /**
     * Starts true and changes only when the result of permission request code 1 arrives.
     */
    private boolean permissionGranted = true;
    /**
     * cameraFilePath must be set by whoever launches the camera before result 6001 arrives.
     * imagePath holds the gallery or crop output that result 6003 decodes.
     */
    public String cameraFilePath = null;
    public String imagePath = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras bundle is read directly, so the activity expects to be started with at least
        // a "type" extra.
        type = getIntent().getExtras().getInt("type");
        points = new ArrayList<>();

        // Type 1 reads only coordinates; types 2, 3, 6, 7, 8, 10, 11 and 12 also read point_id;
        // type 4 reads only layer_id; type 9 reads the layer and coordinates. Any other type keeps
        // the -1 defaults.
        switch (type) {
            case 1:
                pointX = getIntent().getExtras().getDouble("x");
                pointY = getIntent().getExtras().getDouble("y");
                break;
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
                pointId = getIntent().getExtras().getInt("point_id");
                pointX = getIntent().getExtras().getDouble("x");
                pointY = getIntent().getExtras().getDouble("y");
                break;
            case 4:
                layerId = getIntent().getExtras().getInt("layer_id");
                break;
            case 9:
                layerId = getIntent().getExtras().getInt("layer_id");
                pointX = getIntent().getExtras().getDouble("x");
                pointY = getIntent().getExtras().getDouble("y");
                break;
        }


        // Each map camera value falls back to 0 when its extra is absent.
        mapZoom = getIntent().getExtras().getFloat("map_zoom", 0f);
        mapRotate = getIntent().getExtras().getFloat("map_rotate", 0f);
        mapCenterX = getIntent().getExtras().getDouble("map_center_x", 0);
        mapCenterY = getIntent().getExtras().getDouble("map_center_y", 0);


        // These types work on an existing point, so its layer is read from the database
        if (type == 3
                || type == 6
                || type == 7
                || type == 11
                || type == 8) {
            // queryLayerId returns 0 when no row matches or the query fails, so layerId becomes 0
            // rather than staying -1.
            layerId = queryLayerId(pointId);
        }

        setupViews();
    }

    /**
     * Reads the first matching layer_id for the given point id through a bound parameter. The
     * finally block closes the result set and statement on every path, including the early return.
     */
    private int queryLayerId(int pointId) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = ServiceFactory.getConnection(this).prepareStatement("SELECT layer_id FROM points where id=?");
            pstmt.setInt(1, pointId);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            ServiceFactory.closeQuietly(rs, pstmt);
        }
        return 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupViews() {
        typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));

        setContentView(R.layout.activity_add_point);
        viewPager = findViewById(R.id.viewpager);

        toolbar = findViewById(R.id.toolbar);
        toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle(R.string.add_point_title);
        toolbar.setNavigationIcon(R.drawable.ic_home_white);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        try {
            Field t = toolbar.getClass().getDeclaredField("mTitleTextView");
            t.setAccessible(true);
            TextView mTitleTextView = (TextView) t.get(toolbar);
            mTitleTextView.setTypeface(typeface);
            mTitleTextView.setTextSize(getResources().getInteger(R.integer.action_title));

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // The adapter receives the type so it can choose which step pages to build.
        pagerAdapter = new AddPointPagerAdapter(getSupportFragmentManager(), type);


        viewPager.setAdapter(pagerAdapter);
        // Keeps up to four neighbouring step pages alive, so their fragments keep their state
        // while the user moves between steps.
        viewPager.setOffscreenPageLimit(4);
        // Starts on the last page; with four pages that is index 3.
        viewPager.setCurrentItem(pagerAdapter.getCount() - 1);
    }

    public int getType() {
        return type;
    }

    public double getPointX() {
        return pointX;
    }

    public void setPointX(double pointX) {
        this.pointX = pointX;
    }

    public double getPointY() {
        return pointY;
    }

    public void setPointY(double pointY) {
        this.pointY = pointY;
    }

    public int getPointId() {
        return pointId;
    }


    public int getLayerId() {
        return layerId;
    }

    public void setLayerId(int layerId) {
        this.layerId = layerId;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public ArrayList<PoiItem> getPoints() {
        return points;
    }

    /**
     * Runs two queries. The first reads the layer's "similar" column, and the second finds points
     * in those layers within 250 distance units of pointX and pointY whose group is not 0. Each id
     * is then loaded as a PoiItem through MapIcons, and any null result is skipped.
     */
    public void loadNearbyPoints() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = ServiceFactory.getConnection(this).prepareStatement("select similar from layers where id=?");
            stmt.setInt(1, layerId);
            rs = stmt.executeQuery();
            rs.first();
            // The column text is spliced into the IN list, so it has to be a comma-separated list
            // of layer ids; only the point is bound as a parameter.
            final String query = "Select id from points WHERE layer_id in (" + rs.getString(1)
                    + ") and st_distance(geometry,st_geomfromtext(?))<250 and `group`!=0";
            // The first statement is closed before its variables are reused; the finally block
            // closes the second one.
            ServiceFactory.closeQuietly(rs, stmt);
            stmt = ServiceFactory.getConnection(this).prepareStatement(query);
            // Locale.US keeps the decimal point in the WKT text; for example, x 1.5 and y 2.25
            // give POINT(1.500000 2.250000).
            stmt.setString(1, String.format(Locale.US, "POINT(%f %f)", pointX, pointY));
            rs = stmt.executeQuery();
            while (rs.next()) {
                ids.add(rs.getInt("id"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            ServiceFactory.closeQuietly(rs, stmt);
        }

        // The shared list is cleared and refilled on every call. After an SQL error it holds only
        // the ids read before the failure.
        points.clear();
        for (int id : ids) {
            PoiItem poiItem = MapIcons.loadPointById(this, id);
            if (poiItem != null) {
                points.add(poiItem);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful result for request 200 closes this activity.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            finish();
        }

        // The image flow is a chain. Result 6002 (gallery) and 6001 (camera, using cameraFilePath)
        // each store a path in imagePath and start step 6003. Result 6003 decodes that path and
        // hands a cached copy to the step-4 fragment.
        if (resultCode == RESULT_OK) {
            if (requestCode == 6002 && data != null) {
                imagePath = BitmapUtils2.handleGalleryResult(this, this, data, 6003);
            } else if (requestCode == 6001) {
                imagePath = BitmapUtils2.saveAndCrop(this, this, cameraFilePath, 6003);
            } else if (requestCode == 6003) {
                Bitmap bmpPicture = BitmapFactory.decodeFile(imagePath);
                // decodeFile returns null for a missing or undecodable file. The image is
                // delivered only when the current page is an AddPointStep4Fragment.
                if (bmpPicture != null && pagerAdapter.getCurrentFragment() instanceof AddPointStep4Fragment) {
                    ((AddPointStep4Fragment) pagerAdapter.getCurrentFragment()).setImage(BitmapUtils2.saveToCache(this, bmpPicture));
                }
            }
        }
    }

    public float getMapZoom() {
        return mapZoom;
    }

    public float getMapRotate() {
        return mapRotate;
    }

    /**
     * Builds a new MapPos from the stored center on every call; the center is (0, 0) when no
     * extras were passed.
     */
    public MapPos getMapCenter() {
        return new MapPos(mapCenterX, mapCenterY);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public int getPointType() {
        return type;
    }

    /*
    compares the edited position with the stored point location; the limit depends on the user's level
     */
    @SuppressLint("StringFormatInvalid")
    public boolean isDistanceValid() {

        // A point without a stored location has nothing to compare against, so it always passes.
        if (pointId <= 0) {
            return true;
        }

        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            preparedStatement = ServiceFactory.getConnection(this)
                    .prepareStatement("SELECT ST_DISTANCE(GEOMETRY,ST_GEOMFROMTEXT(?)) as distance FROM points WHERE id=?");
            preparedStatement.setString(1, String.format(Locale.US, "POINT(%f %f)", getPointX(), getPointY()));
            preparedStatement.setInt(2, pointId);
            resultSet = preparedStatement.executeQuery();

            // Stays 0 when no row is found, which cannot exceed any limit below, so the check
            // passes.
            double distance = 0;

            if (resultSet.next()) {
                distance = resultSet.getDouble(1);
            }

            // Any level below 2 keeps this very large limit, level 2 allows 200 and higher levels
            // allow 50.
            int acceptableDistance = 10000000;
            int level = UserProfile.getInstance(this).getLevel();


            if (level == 2) {
                acceptableDistance = 200;
            } else if (level > 2) {
                acceptableDistance = 50;
            }

            // Types 6, 7 and 8 never fail here. For example, at level 3 with type 2 and a distance
            // of 60, 60 exceeds 50, so the 50 message is shown and false is returned. Below level
            // 2 a failure returns false with no message.
            if (distance > acceptableDistance && (level <= 2 || distance != 0)
                    && getType() != 6
                    && getType() != 7
                    && getType() != 8) {

                if (level == 2) {
                    // The resource text is formatted with the numeric limit; the lint warning for
                    // this format call is suppressed on the method.
                    showSnackbar(String.format(getString(R.string.distance_error_200), acceptableDistance));
                } else if (level > 2) {
                    showSnackbar(String.format(getString(R.string.distance_error_50), acceptableDistance));
                }
                return false;
            }
        } catch (SQLException ex) {
            // A database error is treated as an invalid distance.
            Log.e("exception", ex.toString());
            ex.printStackTrace();
            return false;
        } finally {
            ServiceFactory.closeQuietly(resultSet, preparedStatement);
        }

        return true;
    }

    /**
     * Shows the message with a white background and black text in the app font, then plays the
     * default notification sound. A playback failure is only printed.
     */
    private void showSnackbar(final String errorString) {
        Snackbar snackbar = Snackbar.make(
                findViewById(R.id.coordinateLayout),
                errorString, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(Color.WHITE);
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTypeface(typeface);
        textView.setTextColor(Color.BLACK);
        snackbar.show();

        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1 is handled; permissionGranted becomes true only when the first
        // result is a grant, and stays false for a denial or an empty result.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                } else {
                    permissionGranted = false;
                }
                return;
            }
        }
    }
}
