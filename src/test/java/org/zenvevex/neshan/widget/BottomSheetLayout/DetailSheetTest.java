package org.zenvevex.neshan.widget.BottomSheetLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenvevex.neshan.AppHarness;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.RoadDetailFragment2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.MapBottomSheetFragment;
import org.zenvevex.neshan.fragments.FloatFragment.FloatBottomSheetFragment;
import org.zenvevex.neshan.karaj.R;

/**
 * A spot pressed on the map opens its detail sheet in the bottom sheet layout: the sheet comes up at its
 * first peek showing the spot's road, the helper label raises it to the second peek, a fling up expands
 * it, back steps it down, the helper label lowers it again, a drag down does not take it away, and the
 * close button dismisses it and the sheet screen with it.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailSheetTest {
    @Rule
    public AppHarness app = new AppHarness();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static float px(View view, float dp) {
        return Math.min(dp * view.getResources().getDisplayMetrics().density, view.getHeight());
    }

    private static void drag(View view, float fromY, float toY, long millis) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 4; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis * i / 5, MotionEvent.ACTION_MOVE, x,
                    fromY + (toY - fromY) * i / 4, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, x, toY, 0));
    }

    @Test
    public void tappedSpotSheetMovesBetweenItsStatesAndCloses() throws Exception {
        MainActivity2 activity = app.startFromLauncher();

        // A long press on the middle of the map, where the start puts the default centre.
        View map = activity.getMapView();
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        idle();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        idle();

        FloatBottomSheetFragment host = (FloatBottomSheetFragment) activity.getTopFragment();
        BottomSheetLayout sheet = host.getBottomSheet();
        assertTrue(sheet.isSheetShowing());
        RoadDetailFragment2 spot = (RoadDetailFragment2) sheet.getInnerFragment();
        View content = spot.getView();
        // The spot's road, looked up in the bundled data, titles the sheet.
        TextView title = (TextView) content.findViewById(R.id.tvH1);
        AppHarness.await(() -> "کوچه بهار".equals(title.getText().toString()), 10);
        idle();
        assertEquals(0, sheet.getPeekActiveIndex());
        assertEquals(sheet.getHeight() - px(sheet, RoadDetailFragment2.FIRST_PEEK_HEIGHT), content.getTranslationY(), 1);

        // The helper label raises it to the second peek, which the sheet's rows have sized
        // (RELOAD_SECOND_SIZE).
        host.getView().findViewById(R.id.tvHelper).performClick();
        idle();
        assertEquals(1, sheet.getPeekActiveIndex());
        assertEquals(sheet.getHeight() - px(sheet, MapBottomSheetFragment.peekSize), content.getTranslationY(), 1);

        float top = content.getTranslationY();
        drag(sheet, top + 10, top - sheet.getHeight() / 3f, 50);
        idle();
        assertTrue(sheet.isExpanded());
        assertEquals(0, content.getTranslationY(), 1);
        assertFalse(activity.canNavigateBack());

        activity.onBackPressed();
        idle();
        assertFalse(sheet.isExpanded());
        assertEquals(1, sheet.getPeekActiveIndex());

        host.getView().findViewById(R.id.tvHelper).performClick();
        idle();
        assertEquals(0, sheet.getPeekActiveIndex());

        // This sheet cannot be hidden by hand: a slow drag down from the first peek comes back to it.
        top = content.getTranslationY();
        drag(sheet, top + 10, top + 200, 2000);
        idle();
        assertTrue(sheet.isSheetShowing());
        assertEquals(top, content.getTranslationY(), 1);

        host.getView().findViewById(R.id.ibClose).performClick();
        idle();
        assertFalse(sheet.isSheetShowing());
        assertFalse(spot.isAdded());
        assertNull(activity.getTopFragment());
    }
}
