package org.zenvevex.neshan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;
import org.talsario.core.MapPos;
import org.talsario.core.ScreenPos;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.AppHarness;
import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.fragments.drawers.addpoint.AddPointStep1Fragment;
import org.zenvevex.neshan.fragments.drawers.addpoint.AddPointStep2Fragment;
import org.zenvevex.neshan.fragments.drawers.addpoint.AddPointStep3Fragment;
import org.zenvevex.neshan.fragments.drawers.addpoint.AddPointStep4Fragment;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.services.JobSendingService;
import org.zenvevex.neshan.stub.server.CityStore;
import org.zenvevex.neshan.tools.database.ServiceFactory;

/**
 * Contributing map data (J19-J24) through the app's screens: what a user adds, edits, reports or votes is
 * stored locally, queued in JobManager and, when the job service runs, kept by the replacement servers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ContributingTest.FileImageDecoder.class)
public class ContributingTest {
    @Rule
    public AppHarness app = new AppHarness();

    /**
     * The device decodes image files: Robolectric's legacy decoder reads streams but not the file descriptor
     * that MediaStore.Images.Media.insertImage(path) hands ImageDecoder on this SDK.
     */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source)
                throws IOException {
            return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, source);
        }
    }

    /** The device's media store: keeps each inserted picture as a file. */
    public static class MediaStoreProvider extends ContentProvider {
        private int count;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri item = ContentUris.withAppendedId(uri, ++count);
            File file = new File(getContext().getCacheDir(), "media-" + count + ".jpg");
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> {
                try {
                    return new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            return item;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private CityStore server;
    private int me;

    @Before
    public void signIn() throws Exception {
        server = AppHarness.server().getStore();
        String token = "contrib-" + System.nanoTime();
        me = server.playerFor(token);
        server.update("UPDATE PLAYERS SET NAME=? WHERE ID=?", "نرگس صالحی", me);
        app.app().getSharedPreferences("LOGIN", Context.MODE_PRIVATE).edit().putString("loginToken", token).commit();
        shadowOf(app.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** The main screen once the signed-in player's profile has synced. */
    private MainActivity2 start() throws Exception {
        MainActivity2 main = app.startFromLauncher();
        main.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putString("ping_state", "online").commit();
        AppHarness.await(() -> "نرگس صالحی".equals(UserProfile.getInstance(main).getFullName()), 30);
        return main;
    }

    /** J19: a restaurant added from the drawer through the four steps, with a photo, reaches the server. */
    @Test
    public void newPlaceThroughTheFourSteps() throws Exception {
        MainActivity2 main = start();
        main.findViewById(R.id.fLeftDrawer).findViewById(R.id.tvAddPoint).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        AddPointActivity add = Robolectric.buildActivity(AddPointActivity.class, started.intent).setup().get();
        AppHarness.idle();
        ViewPager pager = add.getViewPager();
        assertEquals(3, pager.getCurrentItem());

        // step 1: the remembered category (food and shopping) lists its layers; the user picks restaurants
        ListView layers = page(add, AddPointStep1Fragment.class).findViewById(R.id.groupListView);
        assertEquals("رستوران", ((TextView) layers.getAdapter().getView(0, null, layers).findViewById(R.id.simple_list_item_text)).getText().toString());
        layers.performItemClick(null, 0, 0);
        AppHarness.idle();
        assertEquals(2, pager.getCurrentItem());

        // step 2: next without a position is refused; a tap at the map's centre places the marker
        View step2 = page(add, AddPointStep2Fragment.class);
        step2.findViewById(R.id.nextLinearLayout).performClick();
        assertEquals(add.getString(R.string.AddPoint_step2selectPointError), ShadowToast.getTextOfLatestToast());
        assertEquals(2, pager.getCurrentItem());
        MapView map = step2.findViewById(R.id.map);
        MapPos spot = map.getFocusPos();
        tap(map, spot);
        step2.findViewById(R.id.nextLinearLayout).performClick();
        AppHarness.idle();

        // step 3: the café next door may be the same place; the user goes on
        assertEquals(1, pager.getCurrentItem());
        assertTrue(add.getPoints().size() > 0);
        assertEquals(7, add.getPoints().get(0).getId());
        page(add, AddPointStep3Fragment.class).findViewById(R.id.nextLinearLayout).performClick();
        AppHarness.idle();
        assertEquals(0, pager.getCurrentItem());

        // step 4: name, food type, and a photo from the camera, cropped
        View step4 = page(add, AddPointStep4Fragment.class);
        ((EditText) step4.findViewById(31)).setText("رستوران باغ");
        ((android.widget.RadioButton) ((ViewGroup) step4.findViewById(34)).getChildAt(0)).setChecked(true);
        step4.findViewById(35).performClick();
        ListPopupWindow sources = ShadowListPopupWindow.getLatestListPopupWindow();
        sources.performItemClick(0);
        ShadowActivity.IntentForResult camera = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(6001, camera.requestCode);
        writeJpeg(add.cameraFilePath);
        shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(6003, crop.requestCode);
        writeJpeg(add.imagePath);
        shadowOf(add).receiveResult(crop.intent, Activity.RESULT_OK, null);
        String photo = (String) step4.findViewById(35).getTag();
        assertNotNull(((ImageView) step4.findViewById(35)).getDrawable());
        assertTrue(new File(photo).length() > 0);

        step4.findViewById(R.id.nextLinearLayout).performClick();
        AppHarness.idle();
        assertTrue(add.isFinishing());

        // stored locally, pending, with its fields
        int local = localInt("SELECT MAX(id) FROM points WHERE layer_id=3 AND player_id=" + me);
        assertEquals("رستوران باغ", localString("SELECT value FROM metadata WHERE point_id=" + local + " AND dic_id=31"));
        assertEquals("ایرانی", localString("SELECT value FROM metadata WHERE point_id=" + local + " AND dic_id=34"));
        assertEquals(photo, localString("SELECT value FROM metadata WHERE point_id=" + local + " AND dic_id=35"));

        // the main screen takes the result: the restaurant layer comes on around the new place
        shadowOf(main).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        AppHarness.idle();

        // the job service sends the queued point; the server keeps it with its fields and the local row gets its id
        Robolectric.buildIntentService(JobSendingService.class).create().handleIntent();
        Map<String, Object> kept = AppHarness.await(() -> row("SELECT P.SERVER_ID, M.VALUE FROM POINTS P JOIN METADATA M ON M.POINT_ID=P.ID"
                + " AND M.DIC_ID=31 WHERE P.PLAYER_ID=? AND P.LAYER_ID=3", me), 30);
        assertEquals("رستوران باغ", kept.get("VALUE"));
        int serverId = ((Number) kept.get("SERVER_ID")).intValue();
        AppHarness.await(() -> localInt("SELECT server_id FROM points WHERE id=" + local) == serverId, 30);
    }

    /** The view of the wizard's step of this class. */
    private static View page(AddPointActivity add, Class<?> step) {
        for (android.support.v4.app.Fragment fragment : add.getSupportFragmentManager().getFragments())
            if (step.isInstance(fragment))
                return fragment.getView();
        throw new AssertionError(step.getSimpleName() + " not built");
    }

    private static void tap(MapView map, MapPos pos) {
        ScreenPos p = map.mapToScreen(pos);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.getX(), p.getY(), 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.getX(), p.getY(), 0));
        AppHarness.idle();
    }

    /** What a camera or crop activity leaves at the path it was given. */
    private static void writeJpeg(String path) throws Exception {
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private Map<String, Object> row(String sql, Object... args) {
        try {
            return server.first(sql, args);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private int localInt(String sql) {
        String value = localString(sql);
        return value == null ? -1 : Integer.parseInt(value);
    }

    private String localString(String sql) {
        try (Connection connection = ServiceFactory.getConnection(app.app());
             ResultSet row = connection.createStatement().executeQuery(sql)) {
            return row.next() ? row.getString(1) : null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
