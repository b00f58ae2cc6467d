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
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.database.Cursor;
import android.media.MediaRecorder;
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
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.talsario.core.MapPos;
import org.talsario.core.ScreenPos;
import org.talsario.layers.Layer;
import org.talsario.layers.VectorLayer;
import org.talsario.vectorelements.Marker;
import org.talsario.wrappedcommons.VectorElementVector;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.AppHarness;
import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.fragments.FloatFragment.FloatBottomSheetFragment;
import org.zenvevex.neshan.fragments.drawers.addpoint.AddPointStep1Fragment;
import org.zenvevex.neshan.fragments.drawers.addpoint.AddPointStep2Fragment;
import org.zenvevex.neshan.fragments.drawers.addpoint.AddPointStep3Fragment;
import org.zenvevex.neshan.fragments.drawers.addpoint.AddPointStep4Fragment;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.layers.LayerManager;
import org.zenvevex.neshan.services.JobSendingService;
import org.zenvevex.neshan.stub.server.CityStore;
import org.zenvevex.neshan.tools.database.ServiceFactory;

/**
 * Contributing map data through the app's screens: what a user adds, edits, reports or votes is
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

    /** A restaurant added from the drawer through the four steps, with a photo, reaches the server. */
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

        // a second restaurant, added before the queue is sent
        AddPointActivity second = restaurantWizard(main);
        tap(page(second, AddPointStep2Fragment.class).findViewById(R.id.map), spot);
        View form = formAfterSteps2And3(second);
        ((EditText) form.findViewById(31)).setText("رستوران سرو");
        ((android.widget.RadioButton) ((ViewGroup) form.findViewById(34)).getChildAt(1)).setChecked(true);
        form.findViewById(R.id.nextLinearLayout).performClick();
        AppHarness.idle();
        int other = localInt("SELECT MAX(id) FROM points WHERE layer_id=3 AND player_id=" + me);

        // the job service sends both queued places together; the server keeps each under its own id with its fields,
        // and the local rows get their ids
        sendQueue();
        AppHarness.await(() -> localInt("SELECT COUNT(DISTINCT server_id) FROM points WHERE server_id > 0 AND id IN (" + local + ", "
                + other + ")") == 2, 30);
        for (int id : new int[]{local, other})
            assertEquals(localString("SELECT value FROM metadata WHERE point_id=" + id + " AND dic_id=31"), row("SELECT M.VALUE FROM POINTS P"
                    + " JOIN METADATA M ON M.POINT_ID=P.ID AND M.DIC_ID=31 WHERE P.SERVER_ID=?", localInt("SELECT server_id FROM points WHERE id=" + id))
                    .get("VALUE"));
    }

    /** A restaurant whose food type is left unpicked is stored all the same. */
    @Test
    public void newPlaceWithAnUnpickedChoiceIsStored() throws Exception {
        MainActivity2 main = start();
        AddPointActivity add = restaurantWizard(main);
        MapView map = page(add, AddPointStep2Fragment.class).findViewById(R.id.map);
        tap(map, map.getFocusPos());
        View form = formAfterSteps2And3(add);
        ((EditText) form.findViewById(31)).setText("رستوران نارون");
        form.findViewById(R.id.nextLinearLayout).performClick();
        AppHarness.idle();
        assertTrue(add.isFinishing());
        int local = localInt("SELECT MAX(id) FROM points WHERE layer_id=3 AND player_id=" + me);
        assertEquals("رستوران نارون", localString("SELECT value FROM metadata WHERE point_id=" + local + " AND dic_id=31"));
    }

    /**
     * A level-3 player moves a place from its sheet: a move beyond 50 m is refused, one within it is kept with
     * the completed phone number, locally and at the server (she becomes its editor).
     */
    @Test
    public void placeMovedAndCompletedFromItsSheet() throws Exception {
        server.history(me, "addPoint", "", 250);   // level 3
        MainActivity2 main = start();
        AppHarness.await(() -> UserProfile.getInstance(main).getLevel() == 3, 30);
        View sheet = searchAndPick(main, "صالحی");   // point 3, the pharmacy
        click(sheet, "ویرایش یا تکمیل اطلاعات");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3, started.intent.getIntExtra("type", 0));
        AddPointActivity edit = Robolectric.buildActivity(AddPointActivity.class, started.intent).setup().get();
        AppHarness.idle();

        View step2 = page(edit, AddPointStep2Fragment.class);
        MapView map = step2.findViewById(R.id.map);
        MapPos place = new MapPos(5673898.8, 4279891.3);
        drag(map, place, new MapPos(place.getX() + 80, place.getY()));
        step2.findViewById(R.id.nextLinearLayout).performClick();
        AppHarness.idle();
        assertNotNull(find(edit.getWindow().getDecorView(), String.format(edit.getString(R.string.distance_error_50), 50)));
        drag(map, new MapPos(place.getX() + 80, place.getY()), new MapPos(place.getX() + 30, place.getY()));
        step2.findViewById(R.id.nextLinearLayout).performClick();
        AppHarness.idle();
        assertEquals(0, edit.getViewPager().getCurrentItem());

        View step4 = page(edit, AddPointStep4Fragment.class);
        assertEquals("داروخانه دکتر صالحی", ((EditText) step4.findViewById(21)).getText().toString());
        ((EditText) step4.findViewById(23)).setText("026-34445566");
        step4.findViewById(R.id.nextLinearLayout).performClick();
        AppHarness.idle();
        assertTrue(edit.isFinishing());
        // the edit is kept as a pending copy in the place's group, by her, at the new position
        int copy = localInt("SELECT id FROM points WHERE editor_id=" + me + " AND `group`=3 AND is_transparent=1");
        assertEquals(5673928.8, Double.parseDouble(localString("SELECT ST_X(geometry) FROM points WHERE id=" + copy)), 3);
        assertEquals("026-34445566", localString("SELECT value FROM metadata WHERE point_id=" + copy + " AND dic_id=23"));

        sendQueue();
        AppHarness.await(() -> row("SELECT M.VALUE FROM POINTS P JOIN METADATA M ON M.POINT_ID=P.ID AND M.DIC_ID=23"
                + " WHERE P.SERVER_ID=1003 AND P.EDITOR_ID=? AND M.VALUE='026-34445566'", me), 30);
    }

    /** A level-3 player's edit of a restaurant keeps its food type. */
    @Test
    public void editedPlaceKeepsItsChoice() throws Exception {
        server.history(me, "addPoint", "", 250);   // level 3
        MainActivity2 main = start();
        AppHarness.await(() -> UserProfile.getInstance(main).getLevel() == 3, 30);
        View sheet = searchAndPick(main, "باغ ایرانی");   // point 5, food type سنتی
        click(sheet, "ویرایش یا تکمیل اطلاعات");
        AddPointActivity edit = Robolectric.buildActivity(AddPointActivity.class, shadowOf(main).getNextStartedActivityForResult().intent)
                .setup().get();
        AppHarness.idle();
        page(edit, AddPointStep2Fragment.class).findViewById(R.id.nextLinearLayout).performClick();
        AppHarness.idle();
        page(edit, AddPointStep4Fragment.class).findViewById(R.id.nextLinearLayout).performClick();
        AppHarness.idle();
        assertTrue(edit.isFinishing());
        int copy = localInt("SELECT id FROM points WHERE editor_id=" + me + " AND `group`=5 AND is_transparent=1");
        assertEquals("سنتی", localString("SELECT value FROM metadata WHERE point_id=" + copy + " AND dic_id=34"));
    }

    /** A place reported as no longer there; the report needs a choice, then goes to the map-data server. */
    @Test
    public void placeReportedAsGone() throws Exception {
        MainActivity2 main = start();
        View sheet = searchAndPick(main, "صالحی");
        click(sheet, "گزارش اشکال برای این مکان");
        ErrorPointReportActivity report = AppHarness.nextActivity(ErrorPointReportActivity.class);
        report.findViewById(R.id.tvNext).performClick();
        assertEquals(report.getString(R.string.please_select_one_item), ShadowToast.getTextOfLatestToast());
        report.findViewById(R.id.tvDoesNotExist).performClick();
        ((EditText) report.findViewById(R.id.etDescription)).setText("تعطیل شده و مغازه دیگری جایش است");
        report.findViewById(R.id.tvNext).performClick();
        assertEquals(report.getString(R.string.error_report_tnx), ShadowToast.getTextOfLatestToast());
        assertTrue(report.isFinishing());
        assertEquals(1, queued("PointErrorTask"));

        sendQueue();
        Map<String, Object> kept = AppHarness.await(() -> row("SELECT * FROM SRV_POINT_ERRORS WHERE PLAYER_ID=?", me), 30);
        assertEquals(1003, ((Number) kept.get("POINT_ID")).intValue());
        assertEquals("NotExist", kept.get("ERROR_TYPE"));
        assertEquals("تعطیل شده و مغازه دیگری جایش است", kept.get("DESCRIPTION"));
        AppHarness.await(() -> queued("PointErrorTask") == 0, 30);
    }

    /** The pressed spot's road reported as closed to traffic by digging; an empty report is refused. */
    @Test
    public void roadReportedWithLimitedAccess() throws Exception {
        MainActivity2 main = start();
        View sheet = pressMapCentre(main);
        click(sheet, "گزارش اشکال برای این معبر");
        ErrorRoadReportActivity report = AppHarness.nextActivity(ErrorRoadReportActivity.class);
        assertEquals("کوچه بهار", ((TextView) report.findViewById(R.id.tvSubtitle)).getText().toString());
        report.findViewById(R.id.tvSend).performClick();
        assertEquals(report.getString(R.string.please_select_one_item), ShadowToast.getTextOfLatestToast());
        assertTrue(!report.isFinishing());
        ((android.widget.CheckBox) report.findViewById(R.id.chkLimit)).setChecked(true);
        ((android.widget.RadioButton) report.findViewById(R.id.rbExcavation)).setChecked(true);
        report.findViewById(R.id.tvSend).performClick();
        assertTrue(report.isFinishing());
        assertEquals(1, queued("RoadErrorTask"));

        sendQueue();
        Map<String, Object> kept = AppHarness.await(() -> row("SELECT * FROM SRV_ROAD_ERRORS WHERE PLAYER_ID=?", me), 30);
        JSONObject data = new JSONObject((String) kept.get("DATA"));
        assertEquals("Excavation", data.getString("limitAccessError"));
        assertEquals("false", data.getString("closed"));
        assertEquals(main.getMapView().getFocusPos().getX(), ((Number) kept.get("X")).doubleValue(), 1);
    }

    /** An event at the pressed spot with a text and a voice clip; recording starts once the microphone is granted. */
    @Test
    public void eventReportedWithVoice() throws Exception {
        shadowOf(app.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity2 main = start();
        EventReportActivity report = reportEventAtMapCentre(main);
        ((EditText) report.findViewById(R.id.etText)).setText("آب گرفتگی در کوچه");

        recordVoice(report);
        assertEquals(1000, shadowOf(report).getLastRequestedPermission().requestCode);
        shadowOf(app.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        report.onRequestPermissionsResult(1000, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        MediaRecorder recorder = ReflectionHelpers.getField(report, "recorder");
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
        String clip = shadowOf(recorder).getOutputPath();
        Files.write(new File(clip).toPath(), new byte[]{'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3});   // what the microphone gave
        for (int second = 0; second < 3; second++)
            AppHarness.idleFor(1000);
        report.findViewById(R.id.ibAudio).performClick();   // stop
        assertEquals("00 : 03", ((TextView) report.findViewById(R.id.tvTime)).getText().toString());

        report.findViewById(R.id.tvSend).performClick();
        assertTrue(report.isFinishing());
        assertEquals(1, queued("AddPointWithMediaTask"));

        Map<String, Object> kept = sentEvent();
        assertEquals("آب گرفتگی در کوچه", kept.get("DESCRIPTION"));
        assertEquals(Base64.getEncoder().encodeToString(new byte[]{'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3}),
                String.valueOf(kept.get("AUDIO")).replaceAll("\\s", ""));
        AppHarness.await(() -> !new File(clip).exists(), 30);
    }

    /** An event whose voice clip is gone from the cache by the time the queue is sent still reaches the server, without it. */
    @Test
    public void eventWhoseClipIsGoneIsSentWithoutIt() throws Exception {
        MainActivity2 main = start();
        EventReportActivity report = reportEventAtMapCentre(main);
        ((EditText) report.findViewById(R.id.etText)).setText("درخت افتاده");
        shadowOf(app.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        recordVoice(report);
        AppHarness.idleFor(2000);
        report.findViewById(R.id.ibAudio).performClick();   // stop; no clip file is left
        report.findViewById(R.id.tvSend).performClick();

        Map<String, Object> kept = sentEvent();
        assertEquals("درخت افتاده", kept.get("DESCRIPTION"));
        assertEquals("", kept.get("AUDIO"));
    }

    /** A voice clip recorded again within a second of stopping the first still counts down one second a second. */
    @Test
    public void eventVoiceRecordedAgainCountsDownInSeconds() throws Exception {
        MainActivity2 main = start();
        EventReportActivity report = reportEventAtMapCentre(main);
        shadowOf(app.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        recordVoice(report);
        AppHarness.idleFor(500);
        report.findViewById(R.id.ibAudio).performClick();   // stop
        recordVoice(report);   // record again
        for (int second = 0; second < 100; second++)
            AppHarness.idleFor(1000);
        assertEquals("01 : 20", ((TextView) report.findViewById(R.id.tvTime)).getText().toString());
    }

    /** A pending pharmacy another player added, confirmed from its sheet; the vote reaches the server. */
    @Test
    public void pendingPlaceConfirmed() throws Exception {
        MainActivity2 main = start();
        View sheet = searchAndPick(main, "آرمان");   // point 22, pending
        click(sheet, "صحت این مکان نیازمند ارزیابی است");   // the card turns to its buttons
        AppHarness.idleFor(1000);
        click(sheet, "تایید");
        assertEquals(1, queued("ValidatePointTask"));

        sendQueue();
        Map<String, Object> vote = AppHarness.await(() -> row("SELECT KIND FROM SRV_VOTES WHERE PLAYER_ID=? AND POINT_ID=1022", me), 30);
        assertEquals("impact", vote.get("KIND"));
        AppHarness.await(() -> queued("ValidatePointTask") == 0, 30);
    }

    /**
     * The pressed spot saved as a personal place is drawn on the personal layer and kept by the server; deleted
     * from its sheet, it leaves the layer, the database and the server.
     */
    @Test
    public void personalPlaceAddedShownAndDeleted() throws Exception {
        MainActivity2 main = start();
        main.findViewById(R.id.vRightMenu).performClick();
        ((View) find(main.findViewById(R.id.llMenu), "مکان‌های من").getParent()).performClick();   // my places on
        View sheet = pressMapCentre(main);
        menu(sheet, 1);   // save as a personal place
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(9, started.intent.getIntExtra("type", 0));
        AddPointActivity add = Robolectric.buildActivity(AddPointActivity.class, started.intent).setup().get();
        AppHarness.idle();
        page(add, AddPointStep2Fragment.class).findViewById(R.id.nextLinearLayout).performClick();
        AppHarness.idle();
        View step4 = page(add, AddPointStep4Fragment.class);
        ((EditText) step4.findViewById(201)).setText("باشگاه");
        click(step4, "محل کار");
        step4.findViewById(R.id.nextLinearLayout).performClick();
        AppHarness.idle();
        assertTrue(add.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        int local = localInt("SELECT MAX(id) FROM points WHERE layer_id=20000");
        Marker marker = AppHarness.await(() -> personalMarker(main, local), 30);
        assertEquals(main.getMapView().getFocusPos().getX(), marker.getGeometry().getCenterPos().getX(), 1);
        sendQueue();
        AppHarness.await(() -> row("SELECT P.ID FROM POINTS P JOIN METADATA M ON M.POINT_ID=P.ID AND M.DIC_ID=201"
                + " WHERE P.PLAYER_ID=? AND P.LAYER_ID=20000 AND M.VALUE='باشگاه'", me), 30);
        AppHarness.await(() -> localInt("SELECT server_id FROM points WHERE id=" + local) > 0, 30);

        ScreenPos p = main.getMapView().mapToScreen(marker.getGeometry().getCenterPos());
        tap(main.getMapView(), main.getMapView().screenToMap(new ScreenPos(p.getX(), p.getY() - 5)));
        sheet = sheetOf(main);
        assertNotNull(find(sheet, "باشگاه"));
        menu(sheet, 5);   // delete the personal place
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.await(() -> personalMarker(main, local) == null, 30);
        assertEquals(-1, localInt("SELECT id FROM points WHERE id=" + local));
        sendQueue();
        AppHarness.await(() -> row("SELECT P.ID FROM POINTS P JOIN METADATA M ON M.POINT_ID=P.ID AND M.DIC_ID=201"
                + " WHERE P.PLAYER_ID=? AND M.VALUE='باشگاه'", me) == null, 30);
    }

    /** Runs the job service as its alarm does: it sends the queue, then syncs the packs. */
    private void sendQueue() {
        Robolectric.buildIntentService(JobSendingService.class).create().handleIntent();
    }

    /** From the left drawer, the add-place wizard with restaurants picked in step 1. */
    private static AddPointActivity restaurantWizard(MainActivity2 main) {
        main.findViewById(R.id.fLeftDrawer).findViewById(R.id.tvAddPoint).performClick();
        AddPointActivity add = Robolectric.buildActivity(AddPointActivity.class, shadowOf(main).getNextStartedActivityForResult().intent)
                .setup().get();
        AppHarness.idle();
        ((ListView) page(add, AddPointStep1Fragment.class).findViewById(R.id.groupListView)).performItemClick(null, 0, 0);
        AppHarness.idle();
        return add;
    }

    /** Goes on from step 2, where the place is marked, past step 3; returns the step-4 form. */
    private static View formAfterSteps2And3(AddPointActivity add) {
        for (Class<?> step : new Class<?>[]{AddPointStep2Fragment.class, AddPointStep3Fragment.class}) {
            page(add, step).findViewById(R.id.nextLinearLayout).performClick();
            AppHarness.idle();
        }
        return page(add, AddPointStep4Fragment.class);
    }

    /** The event report screen, opened from the sheet of the pressed map centre. */
    private static EventReportActivity reportEventAtMapCentre(MainActivity2 main) throws Exception {
        click(pressMapCentre(main), "اضافه کردن رویداد");
        return AppHarness.nextActivity(EventReportActivity.class);
    }

    /** Picks the voice clip from the report's add menu. */
    private static void recordVoice(EventReportActivity report) {
        report.findViewById(R.id.tvAdd).performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(2);
    }

    /** Sends the queue and returns the server's row of this player's event, with its audio as text. */
    private Map<String, Object> sentEvent() throws Exception {
        sendQueue();
        return AppHarness.await(() -> row("SELECT DESCRIPTION, CAST(AUDIO AS VARCHAR) AS AUDIO FROM SRV_EVENTS WHERE PLAYER_ID=?", me), 30);
    }

    /** Searches the word from the main screen, picks the first result and returns its sheet. */
    private static View searchAndPick(MainActivity2 main, String word) throws Exception {
        main.findViewById(R.id.tvSearch).performClick();
        AppHarness.idle();
        View search = main.getSupportFragmentManager().findFragmentByTag("search").getView();
        ((EditText) search.findViewById(R.id.etSearchWord)).setText(word);
        ViewGroup results = search.findViewById(R.id.llSearch);
        AppHarness.await(() -> results.getChildCount() > 0, 30);
        results.getChildAt(0).performClick();
        AppHarness.idle();
        return sheetOf(main);
    }

    /** Long-presses the map's centre and returns the spot's sheet once its road is known. */
    private static View pressMapCentre(MainActivity2 main) throws Exception {
        MapView map = main.getMapView();
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        AppHarness.idleFor(1000);
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.idleFor(1000);
        View sheet = sheetOf(main);
        AppHarness.await(() -> find(sheet, "گزارش اشکال برای این معبر"), 30);
        return sheet;
    }

    /** Picks the item with this id from the sheet's menu. */
    private static void menu(View sheet, long id) {
        sheet.findViewById(R.id.ibMore).performClick();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        for (int i = 0; i < popup.getListView().getCount(); i++)
            if (popup.getListView().getItemIdAtPosition(i) == id) {
                popup.performItemClick(i);
                AppHarness.idle();
                return;
            }
        throw new AssertionError("no menu item " + id);
    }

    /** The marker of the local point on the main map's personal layer, or null. */
    private static Marker personalMarker(MainActivity2 main, int pointId) {
        Layer layer = LayerManager.getInstance(main).getLayerRegistry().getLayer("__personal");
        VectorElementVector all = layer instanceof VectorLayer ? ((VectorLayer) layer).getDataSource().getAll() : new VectorElementVector();
        for (int i = 0; i < all.size(); i++)
            if (String.valueOf(pointId).equals(all.get(i).getMetaDataElement("id")))
                return (Marker) all.get(i);
        return null;
    }

    private static View sheetOf(MainActivity2 main) {
        AppHarness.idle();
        return ((FloatBottomSheetFragment) main.getTopFragment()).getBottomSheet().getInnerFragment().getView();
    }

    private static void click(View group, String text) {
        View view = find(group, text);
        if (view == null)
            throw new AssertionError("no \"" + text + "\" shown");
        view.performClick();
        AppHarness.idle();
    }

    /** The shown TextView with this text under the view, or null. */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Drags the marker at one map position to another with the finger. */
    private static void drag(MapView map, MapPos from, MapPos to) {
        ScreenPos a = map.mapToScreen(from), b = map.mapToScreen(to);
        float y0 = a.getY() - 5, y1 = b.getY() - 5;
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a.getX(), y0, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, (a.getX() + b.getX()) / 2, (y0 + y1) / 2, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, b.getX(), y1, 0));
        AppHarness.idle();
    }

    /** Jobs of this kind waiting in the app's job queue. */
    private int queued(String type) {
        int count = 0;
        for (Object record : app.app().getSharedPreferences("JOB_QUEUE", Context.MODE_PRIVATE).getAll().values())
            if (record instanceof String && ((String) record).contains("\"type\":\"" + type + "\""))
                count++;
        return count;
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
