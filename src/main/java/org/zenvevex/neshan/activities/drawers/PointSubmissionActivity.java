/*
 * Shows groups of candidate map points one at a time and records the user's verdict on each group
 * as validation jobs. Intent extras pick one of four modes, and the mode decides where the pending
 * group ids come from. loadNext runs a background task that takes the next group from a shared
 * iterator through prepared statements, draws numbered markers and fills the list. Choices go
 * through submitChoice, which queues jobs for the points of the group and counts tries; after a
 * random 6 to 8 tries a single trap point is loaded instead and the count restarts. The statements
 * are prepared in initViews before the first load and closed in onDestroy.
 */
package org.zenvevex.neshan.activities.drawers;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.MarkerDataSource;
import org.zenvevex.map.util.BitmapHelper;
import org.zenvevex.neshan.adapter.popup.PointSubmissionAdapter;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.data.sender.JobManager;
import org.zenvevex.neshan.handler.IntentLauncher;
import org.zenvevex.neshan.handler.NotificationHelper;
import org.zenvevex.neshan.handler.ProfileManager;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.MapIcons;
import org.zenvevex.neshan.map.markers.PoiItem;
import org.zenvevex.neshan.odmatrix.OdMatrixPrefs;
import org.zenvevex.neshan.tools.RegistrationDialog;
import org.zenvevex.neshan.tools.database.PointQueries;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.talsario.graphics.Color;
import org.talsario.layers.VectorLayer;
import org.talsario.styles.MarkerStyle;
import org.talsario.styles.MarkerStyleBuilder;
import org.talsario.utils.BitmapUtils;
import org.talsario.vectorelements.Marker;

public class PointSubmissionActivity extends AppCompatActivity {

    /**
     * Chosen from intent extras in onCreate. Normal and NearBy read ids from the entity_list
     * extra; StopDetectApprovePoint does too, after postponing its notification; SinglePoint looks
     * up the groups of one point.
     */
    private enum SubmissionMode {
        Normal, SinglePoint, NearBy, StopDetectApprovePoint
    }
    private Typeface typeface;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private FloatingActionButton editFab;
    private PointSubmissionAdapter adapter;
    /**
     * Advanced by the two buttons after each recorded choice and exposed through getPosition and
     * setPosition.
     */
    private int position = 0;
    /**
     * Choices recorded since the last trap load; loadNext compares it against maxTries.
     */
    private int tries = 0;
    /**
     * Random threshold of 6, 7 or 8, since nextInt(3) gives 0 to 2 and 6 is added; it is drawn
     * again each time a trap load finishes.
     */
    private int maxTries = 0;
    private MapView mapView;
    /**
     * Group ids still to show; the linked set drops duplicates from the intent list while keeping
     * their order.
     */
    private final Set<Integer> pendingIds = new LinkedHashSet<>();
    /**
     * Shared cursor over pendingIds, advanced by queryNormalPoints; the trap query checks it but
     * does not advance it.
     */
    private Iterator<Integer> pendingIterator = null;
    /**
     * Created by the first showMarkers call and reused after that.
     */
    private MarkerDataSource markerOverlay = null;
    private SubmissionMode mode;
    /**
     * Id of the first point in the shown list, or -1 while a load runs or nothing is shown, which
     * makes the buttons ignore clicks.
     */
    private int currentPointId = -1;
    private PreparedStatement ownPointsStatement;
    private PreparedStatement groupPointsStatement;
    private PreparedStatement trapPointStatement;
    /**
     * Number of bursts detected by checkTapBurst.
     */
    private int tapBurstCount = 0;
    /**
     * Timestamps of at most the last five taps.
     */
    private ArrayList<Long> tapTimes;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Detect used Mode
        if (getIntent().hasExtra("point_id") && getIntent().getExtras().getInt("point_id", 0) != 0)
            mode = SubmissionMode.SinglePoint;
        else if (getIntent().hasExtra("is_near_by") && (getIntent().getExtras().getBoolean("is_near_by")))
            mode = SubmissionMode.NearBy;
        else if( getIntent().getBooleanExtra("isStopDetectApprovePoint", false))
            mode = SubmissionMode.StopDetectApprovePoint;
        else mode = SubmissionMode.Normal;

        tapTimes = new ArrayList<>();

        initViews();
    }

    private void initViews() {
        typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));
        setContentView(R.layout.activity_point_submission);
        // Gives 6, 7 or 8 choices before the first trap point.
        maxTries = new Random().nextInt(3) + 6;

        recyclerView = findViewById(R.id.recyclerView);
        progressBar = findViewById(com.onesignal.R.id.progressBar);
        editFab = findViewById(R.id.fabEdit);

        Button noPointButton = findViewById(R.id.noButton);
        Button dontKnowPointButton = findViewById(R.id.dontKnowButton);
        noPointButton.setTypeface(typeface);
        dontKnowPointButton.setTypeface(typeface);

        mapView = findViewById(R.id.map);

        // On press the parent is told not to intercept, so dragging the map does not scroll the
        // surrounding container; on release interception is allowed again. The event is then
        // forwarded to the map and always consumed.
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.getParent()
                            .requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        view.getParent()
                            .requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle MapView's touch events.
                view.onTouchEvent(motionEvent);
                return true;
            }
        });

        // Must run before loadNext so the iterator exists when the first task reads it.
        loadPointIds();

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        try {
            // The load tasks use these statements, so they are prepared first; an SQL failure here
            // skips the first load and leaves the progress bar showing.
            prepareStatements();
            loadNext();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        noPointButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Choice 2 rejects the group; position advances and the next group loads only when
                // submitChoice recorded the choice, not when it opened the registration dialog.
                if (currentPointId != -1 && submitChoice(2, currentPointId)) {
                    position++;
                    loadNext();
                }
            }
        });
        dontKnowPointButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Choice 3 marks every point of the group as don't-know.
                if (currentPointId != -1 && submitChoice(3, currentPointId)) {
                    position++;
                    loadNext();
                }
            }
        });

        editFab.setBackgroundTintList(getResources().getColorStateList(R.color.theme_color));
    }

    private void prepareStatements() throws SQLException {
        Connection dbConnection = ServiceFactory.getConnection(this);
        // Numbered parameters let the player id bind to both ?2 slots; the query finds non-trap
        // rows in the group that the current player created or edited.
        ownPointsStatement =
            dbConnection.prepareStatement("select id from points where `group`=?1 and (player_id=?2 or editor_id=?2) and is_trap=0");
        groupPointsStatement = dbConnection.prepareStatement("select id from points where `group`=? and is_trap=0");
        // Picks at most one trap point not yet validated; only the id column is read later.
        trapPointStatement =
            dbConnection.prepareStatement("select id,server_id from points where is_trap=1 and is_validate is null limit 1");
    }

    @Override protected void onDestroy() {
        ServiceFactory.closeQuietly(ownPointsStatement, groupPointsStatement, trapPointStatement);
        super.onDestroy();
    }

    private void loadPointIds() {
        pendingIds.clear();

        // Ids from the intent act as group ids, because queryNormalPoints binds each one to the
        // `group` column.
        if (mode == SubmissionMode.NearBy || mode == SubmissionMode.Normal) {
            ArrayList<Integer> list = getIntent().getIntegerArrayListExtra("entity_list");
            if (list != null)
                pendingIds.addAll(list);
        } else if (mode == SubmissionMode.StopDetectApprovePoint) {
            OdMatrixPrefs prefs = OdMatrixPrefs.getInstance(this);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // Pushes the stored dismiss time 60 hours past now and cancels notification 50 before
            // reading the ids.
            calendar.add(Calendar.HOUR, 60);
            prefs.setDismissApproveTransparentTime(calendar.getTimeInMillis());
            NotificationHelper.cancelNotification(this, 50);
            ArrayList<Integer> list = getIntent().getIntegerArrayListExtra("entity_list");
            pendingIds.addAll(list);
        } else {
            // SinglePoint mode queues the groups that PointQueries returns for the given point.
            int pointId = getIntent().getExtras().getInt("point_id", 0);
            pendingIds.addAll(PointQueries.getPointGroups(PointSubmissionActivity.this, pointId));
        }
        // Created again after every reload because the set was just cleared.
        pendingIterator = pendingIds.iterator();
    }

    /**
     * Only Normal mode closes the screen when no group yields points; the other modes stay open
     * with whatever is shown.
     */
    private void finishIfNoPoints() {
        if (mode == SubmissionMode.Normal) {
            finish();
            Toast.makeText(PointSubmissionActivity.this, R.string.validation_nopoint_error, Toast.LENGTH_LONG)
                 .show();
        }
    }

    /**
     * Returns false without recording anything when no user is stored, except in SinglePoint mode;
     * the dialog's callback runs this call again after registration.
     */
    public boolean submitChoice(final int choice, final int pointId) {
        if (! ProfileManager.hasStoredUser(getBaseContext()) && mode != SubmissionMode.SinglePoint) {
            new RegistrationDialog(this, new Runnable() {
                @Override public void run() {
                    submitChoice(choice, pointId);
                }
            }).show();
            return false;
        }

        // Counted before the switch, so any choice value moves toward the trap threshold.
        tries++;

        switch (choice) {
            // Choice 1 accepts the shown point: the activity result becomes RESULT_OK and the
            // group is validated with this point selected.
            case 1:
                setResult(RESULT_OK);
                final int finalPointId1 = pointId;
                handleChoice(finalPointId1, true);
                break;
            case 2:
                // Rejection validates the group with no selected point.
                setResult(RESULT_CANCELED);
                final int finalPointId2 = pointId;
                handleChoice(finalPointId2, false);
                break;
            case 3:
                setResult(RESULT_CANCELED);
                removeGroupPoints(pointId);
                break;
        }

        return true;
    }

    public void focusOnPoint(PoiItem value) {
        mapView.moveTo(value.getPosition(), 17f, 0.5f);
    }

    /**
     * Queues a don't-know job for each point sharing the group of pointId, then closes the screen
     * in SinglePoint mode; an SQL error is only logged.
     */
    private void removeGroupPoints(int pointId) {
        try {
            Connection dbConnection = ServiceFactory.getConnection(this);
            PreparedStatement groups = dbConnection.prepareStatement("SELECT id from points WHERE `group`=?");
            groups.setInt(1, getGroupOf(pointId));

            ResultSet set = groups.executeQuery();
            while (set.next()) {
                JobManager.getInstance(this)
                          .dontKnowJob(set.getInt(1));
            }
            set.close();

            groups.close();

            if (mode == SubmissionMode.SinglePoint)
                finish();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the point's group, or 0 when no row has that id; the statement and result set are
     * closed in finally blocks even if reading fails.
     */
    private int getGroupOf(int pointId) throws SQLException {
        Connection dbConnection = ServiceFactory.getConnection(this);
        PreparedStatement groupOf = dbConnection.prepareStatement("SELECT `group` from points WHERE id=?");
        try {
            groupOf.setInt(1, pointId);

            ResultSet set2 = groupOf.executeQuery();
            try {
                if (!set2.next()) {
                    return 0;
                }
                return set2.getInt(1);
            } finally {
                set2.close();
            }
        } finally {
            groupOf.close();
        }
    }

    /**
     * In SinglePoint mode submitChoice skips its login check, so this is where that mode asks for
     * registration, calling itself again afterwards with the same arguments. Accepted points pass
     * their own id as selectedId, rejected ones pass 0.
     */
    private void handleChoice(final int pointId, final boolean accepted) {
        if (ProfileManager.hasStoredUser(this)) {
            try {
                int group = getGroupOf(pointId);
                updateGroupPoints(group, accepted ? pointId : 0);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // A single point closes the screen after one verdict, with a toast only when accepted.
            if (mode == SubmissionMode.SinglePoint) {
                if (accepted)
                    Toast.makeText(PointSubmissionActivity.this, R.string.validation_nopoint_tanks, Toast.LENGTH_LONG)
                         .show();
                finish();
            }
        } else
            new RegistrationDialog(this, new Runnable() {
                @Override public void run() {
                    handleChoice(pointId, accepted);
                }
            }).show();
    }

    /**
     * Every point in the group gets one validateJob call whose flag is true only where the row id
     * equals selectedId; for a group with ids 4, 5 and 6 and selectedId 5 the flags are false,
     * true, false.
     */
    private void updateGroupPoints(int group, int selectedId) throws SQLException {
        Connection dbConnection = ServiceFactory.getConnection(this);
        PreparedStatement groups = dbConnection.prepareStatement("SELECT id from points WHERE `group`=?");
        groups.setInt(1, group);

        ResultSet set = groups.executeQuery();
        while (set.next()) {
            JobManager.getInstance(PointSubmissionActivity.this)
                      .validateJob(set.getInt(1), set.getInt(1) == selectedId);
        }
        set.close();
        groups.close();
    }

    /**
     * Needs a non-empty list, since the camera targets the first item; both callers pass only
     * lists they checked are non-empty.
     */
    private void showMarkers(final List<PoiItem> poiItems) {

        if (markerOverlay == null) {
            markerOverlay = new MarkerDataSource(MapView.projection);
            mapView.getLayers()
                   .add(new VectorLayer(markerOverlay));
        }

        markerOverlay.removeAll();
        for (PoiItem point : poiItems) {
            MarkerStyle style = createMarkerStyle(point.getIcon());

            Marker marker = new Marker(point.getPosition(), style);
            markerOverlay.add(marker);
        }

        // Several markers zoom to 14 on the first; a single marker below zoom 15 zooms to 16; a
        // single marker at zoom 15 or more only recenters, keeping the current zoom.
        if (poiItems.size() > 1) {
            mapView.moveTo(poiItems.get(0)
                              .getPosition(), 14f, 0.5f);
        } else if (mapView.getZoom() < 15) {
            mapView.moveTo(poiItems.get(0)
                              .getPosition(), 16f, 0.5f);
        } else {
            mapView.setFocusPos(poiItems.get(0)
                                        .getPosition(), 0.5f);
        }

        // Tells the layer to redraw after the removal and additions.
        markerOverlay.notifyChanged();
    }

    /**
     * Builds a size-30 marker from the icon, kept visible when overlapping others, tinted white at
     * alpha 200 of 255, with placement priority 2.
     */
    private MarkerStyle createMarkerStyle(Bitmap markerBitmap) {
        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
        markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(markerBitmap));
        markerStyleBuilder.setSize(30);
        markerStyleBuilder.setHideIfOverlapped(false);
        markerStyleBuilder.setColor(new Color(android.graphics.Color.argb(200, 255, 255, 255)));
        markerStyleBuilder.setPlacementPriority(2);
        return markerStyleBuilder.buildStyle();
    }

    /**
     * Copies the edit icon into a mutable ARGB_8888 bitmap so the canvas can draw on it, then
     * writes the number in bold white 140-pixel text.
     */
    private Bitmap drawNumberedIcon(final int number) {
        Bitmap bmp = BitmapHelper.fromDrawable(getResources().getDrawable(R.drawable.ic_point_edit))
                                 .copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bmp);

        Paint paint = new Paint();
        paint.setTypeface(typeface);
        paint.setFakeBoldText(true);
        paint.setTextSize(140f);
        paint.setColor(android.graphics.Color.WHITE);

        // Numbers of two or more digits start further left: on a 100-pixel-wide icon, 7 is drawn
        // from x 40 and 12 from x 30; the baseline sits 10 pixels above the vertical middle.
        float padding = ((number >= 10 ? 0.3f : 0.4f));
        canvas.drawText("" + number, bmp.getWidth() * padding, bmp.getHeight() / 2 - 10, paint);

        return (bmp);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Loads the next normal group while tries is below maxTries, otherwise one trap point; with
     * maxTries 7, the load after the seventh recorded choice is a trap.
     */
    public void loadNext() {
        if (tries < maxTries)
            new LoadPointsTask().execute();
        else
            new LoadTrapPointTask().execute();
    }

    public class LoadPointsTask extends AsyncTask<Void, Void, List<PoiItem>> {

        /**
         * Takes the next group id from the shared iterator. In Normal mode a group holding a point
         * the player created or edited is skipped, and in every mode a group whose points all fail
         * to load is skipped too. Each skip recurses to the next id, so the first usable group is
         * returned, or an empty list once the iterator runs out.
         */
        private ArrayList<PoiItem> queryNormalPoints() throws SQLException {
            ArrayList<PoiItem> result = new ArrayList<>();

            if (pendingIterator != null && pendingIterator.hasNext()) {
                int playerId = UserProfile.getInstance(PointSubmissionActivity.this)
                                          .getPlayerId();

                int pointId = pendingIterator.next();
                ownPointsStatement.setInt(1, pointId);
                ownPointsStatement.setInt(2, playerId);

                ResultSet ownPointResults = ownPointsStatement.executeQuery();
                // The own-points check only applies in Normal mode; other modes show the group
                // even if the player contributed to it.
                if (ownPointResults.next() && mode == SubmissionMode.Normal) {
                    ownPointResults.close();
                    return queryNormalPoints();
                }

                groupPointsStatement.setInt(1, pointId);
                ResultSet groupPointResults = groupPointsStatement.executeQuery();
                while (groupPointResults.next()) {
                    PoiItem item = MapIcons.loadPointById(PointSubmissionActivity.this, groupPointResults.getInt(1));

                    if (item == null)
                        continue;

                    // Icons are numbered by list position, so loaded points read 1, 2, 3 even when
                    // a null lookup was skipped in between.
                    item.setIcon(drawNumberedIcon(result.size() + 1));
                    result.add(item);
                }
                groupPointResults.close();

                if (result.size() > 0)
                    showMarkers(result);
                else
                    return queryNormalPoints();
            }
            return result;
        }

        @Override protected List<PoiItem> doInBackground(Void... params) {
            // Cleared first so button clicks are ignored until the new list is shown.
            currentPointId = -1;

            try {
                return queryNormalPoints();
            } catch (SQLException e) {
                e.printStackTrace();
                // Null marks an SQL failure; showPoints then leaves the screen unchanged.
                return null;
            }
        }

        @Override protected void onPostExecute(List<PoiItem> aVoid) {
            showPoints(aVoid);
        }

        protected void showPoints(final List<PoiItem> pointList) {
            if (pointList == null)
                return;
            // Nothing left to show: Normal mode finishes, other modes keep the current screen.
            if (pointList.size() == 0) {
                finishIfNoPoints();
                return;
            }

            // The first point's id is what the buttons submit.
            currentPointId = pointList.get(0)
                                      .getId();

            // The adapter is created once and refilled on later loads.
            if (adapter == null) {
                adapter = new PointSubmissionAdapter(PointSubmissionActivity.this, pointList);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.clear();
                adapter.addItems(pointList);
                adapter.notifyDataSetChanged();
            }

            progressBar.setVisibility(View.GONE);
            // The edit button shows only when the first point is editable. Level 2 opens the
            // add-point screen with 2, level 3 or above with 3, and lower levels do nothing on
            // click; the point's position and id are passed along with the map's current zoom,
            // rotation and focus.
            if (pointList.get(0)
                         .isEditable(PointSubmissionActivity.this)) {
                editFab.setVisibility(View.VISIBLE);
                editFab.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        PointSubmissionActivity context = PointSubmissionActivity.this;
                        UserProfile profile = UserProfile.getInstance(context);

                        if (profile.getLevel() == 2) {
                            IntentLauncher.openAddPoint(context, 2, pointList.get(0)
                                                         .getPosition().getX(), pointList.get(0)
                                                                               .getPosition()
                                                                               .getY(), pointList.get(0)
                                                                                                 .getId(), -1,
                                mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(),
                                mapView.getFocusPos().getY());
                        } else if (profile.getLevel() >= 3) {
                            IntentLauncher.openAddPoint(context, 3, pointList.get(0)
                                                         .getPosition().getX(), pointList.get(0)
                                                                               .getPosition()
                                                                               .getY(), pointList.get(0)
                                                                                                 .getId(), -1,
                                mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(),
                                mapView.getFocusPos().getY());
                        }
                    }
                });
            } else {
                editFab.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads one trap point in place of a normal group and then restarts the try count.
     */
    public class LoadTrapPointTask extends AsyncTask<Void, Void, List<PoiItem>> {
        @Override protected List<PoiItem> doInBackground(Void... params) {
            currentPointId = -1;

            try {
                return queryTrapPoints();
            } catch (SQLException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Runs only while pending group ids remain, without advancing the iterator; the limit 1
         * query yields at most one point, numbered 1.
         */
        private ArrayList<PoiItem> queryTrapPoints() throws SQLException {
            ArrayList<PoiItem> result = new ArrayList<>();
            if (pendingIterator != null && pendingIterator.hasNext()) {
                ResultSet trapPointResults = trapPointStatement.executeQuery();
                while (trapPointResults.next()) {
                    PoiItem item = MapIcons.loadPointById(PointSubmissionActivity.this, trapPointResults.getInt(1));

                    if (item == null)
                        continue;

                    item.setIcon(drawNumberedIcon(result.size() + 1));
                    result.add(item);
                }
                trapPointResults.close();

                if (result.size() > 0)
                    showMarkers(result);
            }
            return result;
        }

        @Override protected void onPostExecute(List<PoiItem> aVoid) {
            showTrapPoints(aVoid);
        }

        protected void showTrapPoints(final List<PoiItem> pointList) {
            // Count and threshold are reset before the result is checked, so even a failed or
            // empty trap load starts a new cycle of 6 to 8 choices.
            tries = 0;
            maxTries = new Random().nextInt(3) + 6;

            // With no trap point available, a normal group loads instead.
            if (pointList == null || pointList.size() == 0) {
                new LoadPointsTask().execute();
                return;
            }

            // From here the flow matches showPoints, so choices on the trap point are submitted
            // like any other.
            currentPointId = pointList.get(0)
                                      .getId();

            if (adapter == null) {
                adapter = new PointSubmissionAdapter(PointSubmissionActivity.this, pointList);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.clear();
                adapter.addItems(pointList);
                adapter.notifyDataSetChanged();
            }

            progressBar.setVisibility(View.GONE);
            // Same edit-button rules as for normal points.
            if (pointList.get(0)
                         .isEditable(PointSubmissionActivity.this)) {
                editFab.setVisibility(View.VISIBLE);
                editFab.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        PointSubmissionActivity context = PointSubmissionActivity.this;
                        UserProfile profile = UserProfile.getInstance(context);

                        if (profile.getLevel() == 2) {
                            IntentLauncher.openAddPoint(context, 2, pointList.get(0)
                                                         .getPosition().getX(), pointList.get(0)
                                                                               .getPosition()
                                                                               .getY(), pointList.get(0)
                                                                                                 .getId(), -1,
                                mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(),
                                mapView.getFocusPos().getY());
                        } else if (profile.getLevel() >= 3) {
                            IntentLauncher.openAddPoint(context, 3, pointList.get(0)
                                                         .getPosition().getX(), pointList.get(0)
                                                                               .getPosition()
                                                                               .getY(), pointList.get(0)
                                                                                                 .getId(), -1,
                                mapView.getZoom(), mapView.getMapRotation(), mapView.getFocusPos().getX(),
                                mapView.getFocusPos().getY());
                        }
                    }
                });
            } else {
                editFab.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Keeps a sliding window of the last five tap times and reports a burst when the first and
     * fifth are less than 3000 ms apart. For taps at 0, 500, 1000, 1500 and 2900 ms the span is
     * 2900, so this returns true and the count rises; a sixth tap at 3200 drops the 0, and the
     * span of 2700 counts as another burst. Fewer than five taps return false.
     */
    public boolean checkTapBurst() {
        long time = System.currentTimeMillis();
        if (tapTimes.size() == 5)
            tapTimes.remove(0);

        tapTimes.add(time);

        if (tapTimes.size() == 5) {
            long interval = tapTimes.get(4) - tapTimes.get(0);
            if (interval < 3 * 1000) {
                tapBurstCount++;
                return true;
            } else
                return false;
        } else
            return false;
    }

    /**
     * Shows a non-cancelable indeterminate dialog that a Timer closes after 2000 ms, from the
     * Timer's own thread.
     */
    public void showWaitDialog() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.please_wait));
        progressDialog.setMessage("Please wait.");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // To dismiss the dialog

        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override public void run() {
                progressDialog.dismiss();
            }
        }, 2000);
    }

    /**
     * Total bursts detected since the activity was created.
     */
    public int getTapBurstCount() {
        return tapBurstCount;
    }
}
