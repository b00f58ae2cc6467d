/*
 * Runs one Robolectric start of the app through the harness rule and checks three results: the
 * stored database version and file, the next activity started on the application, and the main
 * screen's fragments and drawers. The test hands a notification-style intent to the harness and
 * gets back the main activity. It then opens each drawer by clicking its button and calling slide.
 * The drawer checks run in order because the right drawer check also expects the left drawer to be
 * closed by then.
 */
package org.zenvevex.neshan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenvevex.neshan.AppHarness;
import org.zenvevex.neshan.activities.drawers.PointSubmissionActivity;
import org.zenvevex.neshan.fragments.FloatFragment.FloatMapFragment;
import org.zenvevex.neshan.fragments.drawers.LeftDrawerFragment;
import org.zenvevex.neshan.fragments.drawers.RightDrawerFragment4;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.tools.ScreenId;
import org.zenvevex.neshan.util.PreferenceStore;

/**
 * The start: on the first run the splash copies the bundled database, then opens the main screen with its map
 * fragment and both drawers. A start from the stop-detected notification keeps its extras on that path: the main
 * screen opens the point submission screen with the notification's points.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * JUnit applies this rule around each test, and the test reaches the app only through it.
     */
    @Rule
    public AppHarness app = new AppHarness();

    @Test
    public void firstStartCopiesDatabaseAndOpensMainScreenWithNotificationExtras() throws Exception {
        // These extras mimic the notification's intent and must reach the submission screen
        // unchanged.
        Intent notification = new Intent(app.app(), SplashScreenActivity.class)
                .putExtra("action", "open")
                .putExtra("target", "PointSubmissionActivity")
                .putExtra("entity_list", new ArrayList<>(Arrays.asList(12, 13)));
        MainActivity2 main = app.start(notification);

        assertEquals(9, PreferenceStore.getInstance(main).getInt(ScreenId.Database, "databaseVersion", 0));
        assertTrue(new File(main.getApplicationInfo().dataDir, "databases/karaj.mv.db").exists());
        // Reads the next start Robolectric recorded on the application, which must carry the same
        // integer list.
        Intent opened = shadowOf(app.app()).getNextStartedActivity();
        assertEquals(PointSubmissionActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Arrays.asList(12, 13), opened.getIntegerArrayListExtra("entity_list"));

        FloatMapFragment map = (FloatMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.fMap);
        // A non-null map view shows the fragment got through view creation.
        assertNotNull(map.getMapView());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fLeftDrawer) instanceof LeftDrawerFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fRightDrawer) instanceof RightDrawerFragment4);
        DrawerLayout drawers = main.findViewById(R.id.drawer_layout);
        // The click only begins the open; the drawer counts as open after slide.
        main.findViewById(R.id.ibLeftMenu).performClick();
        slide(main);
        assertTrue(drawers.isDrawerOpen(Gravity.LEFT));
        main.findViewById(R.id.vRightMenu).performClick();
        slide(main);
        assertTrue(drawers.isDrawerOpen(Gravity.RIGHT));
        // Opening the right drawer must leave the left one closed.
        assertFalse(drawers.isDrawerOpen(Gravity.LEFT));
    }

    /** Robolectric lays out but does not draw; the drawer slides as the screen is drawn. */
    private static void slide(MainActivity2 main) {
        for (int i = 0; i < 2; i++) {
            // Each pass draws the whole window onto an offscreen bitmap, then idles for 500; two
            // passes let the slide settle.
            main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
            AppHarness.idleFor(500);
        }
    }
}
