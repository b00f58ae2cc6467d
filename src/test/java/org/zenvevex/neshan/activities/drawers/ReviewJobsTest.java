package org.zenvevex.neshan.activities.drawers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.talsario.core.MapPos;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.AppHarness;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.fragments.drawers.LeftDrawerFragment;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.services.JobSendingService;
import org.zenvevex.neshan.services.PackHandlerService;
import org.zenvevex.neshan.stub.server.CityStore;

/**
 * Reviewing from the left drawer against the replacement servers: places around the user
 * judged on the submission screen and sent through the job queue, and other players' reports on
 * places and roads voted on directly. The user stands at the seed's café 1007 on Jomhouri boulevard.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    private static final MapPos HERE = new MapPos(5673954.4, 4279726.5);

    private CityStore store;
    private String token;
    private int me;

    @Before
    public void setUp() throws Exception {
        store = AppHarness.server().getStore();
        token = "review-" + System.nanoTime();
        me = store.playerFor(token);
        store.update("UPDATE PLAYERS SET NAME=? WHERE ID=?", "رضا داور", me);
        app.app().getSharedPreferences("LOGIN", Context.MODE_PRIVATE).edit().putString("loginToken", token).commit();
        // reports left open by earlier tests are settled
        store.update("UPDATE SRV_POINT_ERRORS SET STATE='closed'");
        store.update("UPDATE SRV_ROAD_ERRORS SET STATE='closed'");
    }

    /** The main screen at HERE, once the signed-in player's profile (and so his level) has synced. */
    private MainActivity2 startAtHere(int level) throws Exception {
        MainActivity2 main = app.startFromLauncher();
        AppHarness.await(() -> UserProfile.getInstance(main).getLevel() == level && UserProfile.getInstance(main).getPlayerId() == me, 30);
        ((LeftDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.fLeftDrawer)).onResume();
        main.getMapView().setFocusPos(HERE, 0);
        return main;
    }

    private static void click(Activity activity, int drawerRow) {
        activity.findViewById(R.id.fLeftDrawer).findViewById(drawerRow).performClick();
        AppHarness.idle();
    }

    private Map<String, Object> serverRow(String sql, Object... args) {
        try {
            return store.first(sql, args);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** The first row of the submission screen, laid out; null before a group has loaded. */
    private static View firstRow(PointSubmissionActivity screen) {
        RecyclerView rows = screen.findViewById(R.id.recyclerView);
        layOut(rows);
        RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(0);
        return row == null ? null : row.itemView;
    }

    /** The first row of the submission screen once the group of the place with this title has loaded. */
    private static View firstRow(PointSubmissionActivity screen, String title) throws Exception {
        return AppHarness.await(() -> { View row = firstRow(screen); return row != null && title.equals(title(row)) ? row : null; }, 30);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.titleTextView)).getText().toString();
    }

    /**
     * The places around the user that others have judged and he has not, one group at a time: confirm one, don't
     * know the next; the queue sends both votes and the server takes them.
     */
    @Test
    public void placesAroundMeAreConfirmedAndNotKnownThroughTheJobQueue() throws Exception {
        store.history(me, "addPoint", "نانوایی", 0);   // level 1
        store.update("DELETE FROM SRV_VOTES");   // votes of earlier tests are dropped
        int other = store.playerFor("other-" + token);
        store.update("INSERT INTO SRV_VOTES(POINT_ID, PLAYER_ID, KIND, TIME) VALUES(1003, ?1, 'impact', 0), (1009, ?1, 'impact', 0),"
                + " (1009, ?2, 'notknow', 0)", other, me);   // the bank 1009 he has judged before
        MainActivity2 main = startAtHere(1);
        // the pack service the main screen starts marks the places judged
        Robolectric.buildIntentService(PackHandlerService.class, new Intent(app.app(), PackHandlerService.class)).create().handleIntent();
        AppHarness.await(() -> app.app().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getBoolean("pack_finished", false), 30);

        click(main, R.id.tvPointReview);
        Intent open = AppHarness.await(() -> shadowOf(app.app()).getNextStartedActivity(), 30);
        assertTrue(open.getBooleanExtra("is_near_by", false));
        assertEquals(Arrays.asList(3, 24, 25), open.getIntegerArrayListExtra("entity_list"));   // 1003, and the seed's reviewed 1024 and 1025
        PointSubmissionActivity screen = Robolectric.buildActivity(PointSubmissionActivity.class, open).setup().get();

        firstRow(screen, "داروخانه دکتر صالحی").findViewById(R.id.acceptButton).performClick();
        firstRow(screen, "درمانگاه شفا");
        screen.findViewById(R.id.dontKnowButton).performClick();
        assertEquals(2, app.app().getSharedPreferences("JOB_QUEUE", Context.MODE_PRIVATE).getAll().size() - 1);

        // the hourly job alarm sends the queue
        Robolectric.buildIntentService(JobSendingService.class, new Intent(app.app(), JobSendingService.class)).create().handleIntent();
        AppHarness.await(() -> serverRow("SELECT ID FROM SRV_VOTES WHERE PLAYER_ID=? AND POINT_ID=1003 AND KIND='impact'", me), 30);
        AppHarness.await(() -> serverRow("SELECT ID FROM SRV_VOTES WHERE PLAYER_ID=? AND POINT_ID=1024 AND KIND='notknow'", me), 30);
        AppHarness.await(() -> app.app().getSharedPreferences("JOB_QUEUE", Context.MODE_PRIVATE).getAll().size() == 1, 30);
    }

    /**
     * The submission screen's rules: "no" on a group votes every place of it wrong, and after six to eight choices
     * the seed's trap place comes in between, whose vote is sent like any other.
     */
    @Test
    public void rejectVotesTheWholeGroupAndATrapComesAfterSixToEightChoices() throws Exception {
        app.installDatabase();
        UserProfile profile = UserProfile.getInstance(app.app());
        profile.setPlayerId(me);
        profile.setFullName("رضا داور");
        profile.setLevel(1);
        profile.saveProfile();
        // groups a notification may list: café 1007 with its pending double 1020 first, then nine single places
        Intent open = new Intent(app.app(), PointSubmissionActivity.class)
                .putIntegerArrayListExtra("entity_list", new java.util.ArrayList<>(Arrays.asList(7, 1, 2, 3, 4, 5, 8, 9, 10, 11)));
        PointSubmissionActivity screen = Robolectric.buildActivity(PointSubmissionActivity.class, open).setup().get();

        String shown = title(firstRow(screen, "کافه گلستان"));
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        int choices = 0;
        while (!shown.equals("بانک تجارت")) {
            screen.findViewById(choices == 0 ? R.id.noButton : R.id.dontKnowButton).performClick();
            choices++;
            String before = shown;
            shown = title(AppHarness.await(() -> { View row = firstRow(screen); return row != null && !before.equals(title(row)) ? row : null; }, 30));
        }
        assertTrue(String.valueOf(choices), choices >= 6 && choices <= 8);
        firstRow(screen).findViewById(R.id.acceptButton).performClick();

        Robolectric.buildIntentService(JobSendingService.class, new Intent(app.app(), JobSendingService.class)).create().handleIntent();
        AppHarness.await(() -> serverRow("SELECT ID FROM SRV_VOTES WHERE PLAYER_ID=? AND POINT_ID=1023 AND KIND='impact'", me), 30);
        AppHarness.await(() -> serverRow("SELECT ID FROM SRV_VOTES WHERE PLAYER_ID=? AND POINT_ID=1007 AND KIND='invalid'", me), 30);
        AppHarness.await(() -> serverRow("SELECT ID FROM SRV_VOTES WHERE PLAYER_ID=? AND POINT_ID=1020 AND KIND='invalid'", me), 30);
        // the pack sync the job service started marks places in the database it finds open; it ends before the next test
        AppHarness.await(() -> app.app().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getBoolean("pack_finished", false), 30);
    }

    /** A vote the server refuses for good (the player has voted on the place before) leaves the queue. */
    @Test
    public void refusedVoteLeavesTheQueue() throws Exception {
        store.update("INSERT INTO SRV_VOTES(POINT_ID, PLAYER_ID, KIND, TIME) VALUES(1024, ?, 'invalid', 0)", me);
        app.installDatabase();
        UserProfile.getInstance(app.app()).setFullName("رضا داور");
        Intent open = new Intent(app.app(), PointSubmissionActivity.class)
                .putIntegerArrayListExtra("entity_list", new java.util.ArrayList<>(Arrays.asList(24)));
        PointSubmissionActivity screen = Robolectric.buildActivity(PointSubmissionActivity.class, open).setup().get();
        firstRow(screen, "درمانگاه شفا").findViewById(R.id.acceptButton).performClick();
        assertEquals(1, app.app().getSharedPreferences("JOB_QUEUE", Context.MODE_PRIVATE).getAll().size() - 1);

        Robolectric.buildIntentService(JobSendingService.class, new Intent(app.app(), JobSendingService.class)).create().handleIntent();
        AppHarness.await(() -> app.app().getSharedPreferences("JOB_QUEUE", Context.MODE_PRIVATE).getAll().size() == 1, 30);
    }

    /** A place's row tapped twice in a row shows the place on the map both times. */
    @Test
    public void rowTappedTwiceShowsThePlace() throws Exception {
        app.installDatabase();
        Intent open = new Intent(app.app(), PointSubmissionActivity.class)
                .putIntegerArrayListExtra("entity_list", new java.util.ArrayList<>(Arrays.asList(24)));
        PointSubmissionActivity screen = Robolectric.buildActivity(PointSubmissionActivity.class, open).setup().get();
        View row = firstRow(screen, "درمانگاه شفا");
        row.performClick();
        row.performClick();   // before the list is laid out again
        MapView map = screen.findViewById(R.id.map);
        assertEquals(5673509.2, map.getFocusPos().getX(), 1);   // place 1024
        assertEquals(17, map.getZoom(), 0.01);
    }

    /** Another player's report that café 1007 has closed, accepted by a level-2 player on the review screen. */
    @Test
    public void reportedPlaceErrorIsAccepted() throws Exception {
        int reporter = store.playerFor("reporter-" + token);
        int report = store.insert("INSERT INTO SRV_POINT_ERRORS(POINT_ID, PLAYER_ID, ERROR_TYPE, DESCRIPTION, IMAGE, STATE)"
                + " VALUES(1007, ?, 'PermanentClose', 'تعطیل شده', '', 'open')", reporter);
        store.history(me, "addPoint", "نانوایی", 150);   // level 2
        MainActivity2 main = startAtHere(2);

        click(main, R.id.tvPointErrorReview);
        PointErrorReviewActivity review = AppHarness.await(() -> AppHarness.nextActivity(PointErrorReviewActivity.class), 30);
        assertEquals("کافه گلستان", ((TextView) review.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(review.getString(R.string.map_point_error_permanent_close),
                ((TextView) review.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.tvStatus)).getText().toString());

        review.findViewById(R.id.btnAccept).performClick();
        AppHarness.await(() -> serverRow("SELECT VOTE FROM SRV_ERROR_VOTES WHERE KIND='point' AND ERROR_ID=? AND PLAYER_ID=? AND VOTE='Accept'", report, me), 30);
        assertTrue(review.isFinishing());   // it was the only one
    }

    /** Of two reports on café 1007, the first one voted on leaves the screen, which then shows the other. */
    @Test
    public void votedPlaceErrorGivesWayToTheOtherReport() throws Exception {
        int reporter = store.playerFor("reporter-" + token);
        int closed = store.insert("INSERT INTO SRV_POINT_ERRORS(POINT_ID, PLAYER_ID, ERROR_TYPE, DESCRIPTION, IMAGE, STATE)"
                + " VALUES(1007, ?, 'PermanentClose', 'تعطیل شده', '', 'open')", reporter);
        store.insert("INSERT INTO SRV_POINT_ERRORS(POINT_ID, PLAYER_ID, ERROR_TYPE, DESCRIPTION, IMAGE, STATE)"
                + " VALUES(1007, ?, 'Transferred', 'به خیابان بعدی رفته', '', 'open')", reporter);
        store.history(me, "addPoint", "نانوایی", 150);   // level 2
        MainActivity2 main = startAtHere(2);

        click(main, R.id.tvPointErrorReview);
        PointErrorReviewActivity review = AppHarness.await(() -> AppHarness.nextActivity(PointErrorReviewActivity.class), 30);
        review.findViewById(R.id.ibLeft).performClick();   // the first report
        AppHarness.idle();
        review.findViewById(R.id.btnAccept).performClick();
        AppHarness.idle();
        Map<String, Object> vote = AppHarness.await(() -> serverRow("SELECT ERROR_ID FROM SRV_ERROR_VOTES WHERE KIND='point' AND PLAYER_ID=?", me), 30);
        String other = ((Number) vote.get("ERROR_ID")).intValue() == closed ? "به خیابان بعدی رفته" : "تعطیل شده";
        assertEquals(other, ((TextView) review.findViewById(R.id.vpMain).findViewById(R.id.tvDescription)).getText().toString());
    }

    /** Another player's report that Bahar lane has another name, rejected by a level-2 player. */
    @Test
    public void reportedRoadErrorIsRejected() throws Exception {
        int reporter = store.playerFor("reporter-" + token);
        int report = store.insert("INSERT INTO SRV_ROAD_ERRORS(PLAYER_ID, ROAD_ID, DATA, X, Y, STATE) VALUES(?, 6, ?, ?, ?, 'open')",
                reporter, "{\"invalidName\":\"true\",\"newName\":\"کوچه یاس\",\"directionError\":\"None\",\"limitAccessError\":\"None\"}",
                5673900.0, 4279830.0);
        store.history(me, "addPoint", "نانوایی", 150);
        MainActivity2 main = startAtHere(2);

        click(main, R.id.tvRoadErrorReview);
        RoadErrorReviewActivity review = AppHarness.await(() -> AppHarness.nextActivity(RoadErrorReviewActivity.class), 30);
        assertEquals("کوچه بهار", ((TextView) review.findViewById(R.id.tvTitle)).getText().toString());

        review.findViewById(R.id.btnReject).performClick();
        AppHarness.await(() -> serverRow("SELECT VOTE FROM SRV_ERROR_VOTES WHERE KIND='road' AND ERROR_ID=? AND PLAYER_ID=? AND VOTE='Reject'", report, me), 30);
        assertTrue(review.isFinishing());   // it was the only one
    }

    /** A level-1 player is kept out of both error reviews with a toast, and asks the server nothing. */
    @Test
    public void errorReviewsNeedLevelTwo() throws Exception {
        store.history(me, "addPoint", "نانوایی", 50);   // level 1
        MainActivity2 main = startAtHere(1);

        for (int row : new int[]{R.id.tvPointErrorReview, R.id.tvRoadErrorReview}) {
            ShadowToast.reset();
            click(main, row);
            assertEquals("دسترسی به این قسمت برای شهر یاران آزموده و بالاتر امکان پذیر می\u200cباشد", ShadowToast.getTextOfLatestToast());
        }
        AppHarness.idleFor(2000);
        assertNull(shadowOf(app.app()).getNextStartedActivity());
    }
}
