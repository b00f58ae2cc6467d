/*
 * Drives the app's account and community screens end to end under Robolectric, with AppHarness
 * launching the main activity and running a replacement server whose CityStore the tests seed and
 * inspect directly. Each test first puts players, tokens and history rows into the store, then
 * launches MainActivity2, usually through startOnline or startSignedIn. It then clicks left-drawer
 * rows, follows or builds the activities they start, and checks both the screens and the store's
 * tables. startSignedIn needs a token already in the LOGIN preferences, written by signedInAs or
 * by the test itself, because it waits for the profile sync to report the expected name. Helpers
 * wrap clicking, layout and SQL queries so they can run inside await lambdas.
 */
package org.zenvevex.neshan.activities.drawers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.zenvevex.neshan.AppHarness;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.adapters.HistoryLogAdapter;
import org.zenvevex.neshan.fragments.BadgeProfileDialogFragment;
import org.zenvevex.neshan.fragments.drawers.LeaderBoardFragment;
import org.zenvevex.neshan.fragments.drawers.LeftDrawerFragment;
import org.zenvevex.neshan.leaderboard.ui.LeaderBoardAdapter;
import org.zenvevex.neshan.stub.server.CityStore;
import org.zenvevex.neshan.api.WhereApi;
import org.zenvevex.neshan.fragments.drawers.WhereIsFragment;
import org.zenvevex.neshan.handler.WhereIsCache;
import org.zenvevex.neshan.model2.ApprovalOption;
import org.zenvevex.neshan.notification.NeshanNotificationService;
import org.zenvevex.neshan.odmatrix.OdMatrixPrefs;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.map.android.view.MapView;
import org.talsario.core.MapPos;

/**
 * Account and community jobs from the left drawer against the replacement servers: log in through
 * the sign-in page's JavaScript bridge, profiles with badges and a report, log out, the leaderboard, my
 * actions and "where is".
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Per-test harness: the tests use it to launch from the launcher, to reach the application
     * context and, in one test, to pause and resume the main activity's controller through
     * app.main.
     */
    @Rule
    public AppHarness app = new AppHarness();

    /** The device's media provider: it takes the camera's output file (an app targeting SDK 28 may pass a file uri). */
    public static class MediaProvider extends ContentProvider {
        /**
         * Answers every call, whatever the method or arguments, with one fixed media content uri
         * under EXTRA_STREAM; the login test registers this provider under the authority "media"
         * just before delivering the permission result.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        /**
         * The other provider operations are inert: onCreate reports success and the data methods
         * return null or zero, so call is the only one with behaviour.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Marks the connectivity state as online only after launch, in the NESHAN preferences; commit
     * writes synchronously, so the value is in place before the caller's first click.
     */
    private MainActivity2 startOnline() throws Exception {
        MainActivity2 main = app.startFromLauncher();
        main.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putString("ping_state", "online").commit();
        return main;
    }

    /**
     * Looks the row up inside the left drawer fragment's view rather than the whole activity, then
     * idles the main looper so the click's handlers, dialogs and started activities exist before
     * the caller inspects them.
     */
    private static void click(Activity activity, int drawerRow) {
        activity.findViewById(R.id.fLeftDrawer).findViewById(drawerRow).performClick();
        AppHarness.idle();
    }

    /** What the sign-in page does when the user submits a name: its reply script hands this token to the app. */
    private static String signIn(String name) throws Exception {
        // Posts the name form-encoded as UTF-8 to the sign-in page of the replacement server and
        // scans the reply for its setToken call; the regex captures one run of letters, digits and
        // underscores between the quotes, and assertTrue fails the test if no such call appears.
        HttpURLConnection page = (HttpURLConnection) new URL("http://map.example/mobile_login").openConnection();
        page.setDoOutput(true);
        page.getOutputStream().write(("name=" + java.net.URLEncoder.encode(name, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        try (InputStream in = page.getInputStream()) {
            Matcher token = Pattern.compile("JSInterface\\.setToken\\('(\\w+)'\\)").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(token.find());
            return token.group(1);
        }
    }

    /** A player known to the server under this login token, with the given name, signed in on this phone. */
    private int signedInAs(String token, String name) throws Exception {
        // Maps the token to a player id in the store, renames that player, records the token as a
        // login and finally writes the same token under loginToken in LOGIN, so the app starts as
        // that player; the returned id lets tests query rows about them.
        CityStore store = AppHarness.server().getStore();
        int player = store.playerFor(token);
        store.update("UPDATE PLAYERS SET NAME=? WHERE ID=?", name, player);
        store.keep("login", player, token);   // as the sign-in page does
        app.app().getSharedPreferences("LOGIN", Context.MODE_PRIVATE).edit().putString("loginToken", token).commit();
        return player;
    }

    /** The main screen once the profile of the signed-in player has synced. */
    private MainActivity2 startSignedIn(String name) throws Exception {
        // Waits, with a limit of 30, for UserProfile to report the given full name, which only
        // happens once the profile sync has run with the token already stored; the drawer's
        // onResume is then called directly so its header and logout button reflect the synced
        // profile.
        MainActivity2 main = startOnline();
        AppHarness.await(() -> name.equals(UserProfile.getInstance(main).getFullName()), 30);
        ((LeftDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.fLeftDrawer)).onResume();
        return main;
    }

    /**
     * Measures and lays out the view at exactly 1080 by 1920, because a RecyclerView only binds
     * view holders during layout; without this, findViewHolderForAdapterPosition would have no
     * holder to return.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    @Test
    public void logInThroughTheSignInPageAndPickAProfileImage() throws Exception {
        MainActivity2 main = startOnline();
        // after the first profile sync a new device's player has no name and may not log out: a guest
        AppHarness.await(() -> UserProfile.getInstance(main).getPlayerId() > 0, 30);
        ((LeftDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.fLeftDrawer)).onResume();
        // A guest has no logout button in the drawer; canLogout turns true only after the named
        // sign-in further down.
        assertEquals(View.GONE, main.findViewById(R.id.ibLogout).getVisibility());
        click(main, R.id.flHeader);   // a guest: the header opens the sign-in page
        LoginActivity login = AppHarness.nextActivity(LoginActivity.class);
        assertNotNull(login);
        // The sign-in page runs in a WebView: its last loaded url carries the token query, and the
        // JSInterface bridge is taken from the shadow so the test can call what the page's scripts
        // would call.
        ShadowWebView web = shadowOf((WebView) login.findViewById(R.id.wvMain));
        assertTrue(web.getLastLoadedUrl().startsWith("https://map.example/mobile_login?token="));
        LoginActivity.JavaScriptInterface page = (LoginActivity.JavaScriptInterface) web.getJavascriptInterface("JSInterface");

        // the page's picture button: storage permission first, then the chooser; its result goes back to the page
        page.openFileChooser();
        ShadowActivity shadow = shadowOf(login);
        // Calling the page's file chooser first starts the permission prompt with request code
        // 1003; the chooser itself only follows once the permission result arrives.
        assertEquals(1003, shadow.getNextStartedActivityForResult().requestCode);   // the permission prompt
        // The permission is granted on the application's shadow before onRequestPermissionsResult
        // is delivered, so the activity sees it granted when it then starts the chooser with
        // request code 1002.
        shadowOf(app.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        login.onRequestPermissionsResult(1003, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(1002, chooser.requestCode);
        // An 800 by 600 PNG written to the cache directory serves as the picked image; the chooser
        // result carries a file uri to it, and the activity answers the page with okFile() and
        // keeps a file result on the bridge.
        File picture = new File(login.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals("javascript:okFile();", web.getLastLoadedUrl());
        assertNotNull(page.getFileResult());

        // the user signs in as Mina; the page hands her token to the app, which confirms it with the server
        String minas = signIn("مینا");
        // Handing the token through the bridge is what the page's reply script does; the profile
        // then syncs under it, after which the player may log out and LOGIN holds the same token.
        page.setToken(minas);
        AppHarness.await(() -> "مینا".equals(UserProfile.getInstance(main).getFullName()), 30);
        assertTrue(UserProfile.getInstance(main).canLogout());
        assertEquals(minas, login.getSharedPreferences("LOGIN", Context.MODE_PRIVATE).getString("loginToken", null));
        // Advances the harness clock by 10000 so the login screen's delayed finish has run before
        // isFinishing is checked.
        AppHarness.idleFor(10000);
        assertTrue(login.isFinishing());
    }

    @Test
    public void ownProfileShowsScoreAndBadgeWithItsDialog() throws Exception {
        // The player and one addPoint history row are seeded before the app starts, so the first
        // profile sync already contains the badge that row earns.
        int mina = signedInAs("mina-29", "مینا رحیمی");
        AppHarness.server().getStore().history(mina, "addPoint", "نانوایی", 0);   // her first place earns badge 1
        MainActivity2 main = startSignedIn("مینا رحیمی");

        click(main, R.id.flHeader);   // a stored user: the header opens her profile
        ProfileActivity profile = AppHarness.nextActivity(ProfileActivity.class);
        assertEquals("مینا رحیمی", ((TextView) profile.findViewById(R.id.fullNameTextView)).getText().toString());
        // The report button is hidden on one's own profile; the leaderboard test checks that it is
        // usable on another player's profile.
        assertEquals(View.GONE, profile.findViewById(R.id.reportFloatingActionButton).getVisibility());
        RecyclerView badges = profile.findViewById(R.id.recyclerView);
        // After layout, exactly one badge holder exists, matching the single history row; its
        // title and the dialog's description are compared with the server's text.
        layOut(badges);
        assertEquals(1, badges.getAdapter().getItemCount());
        View badge = badges.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("نخستین مکان", ((TextView) badge.findViewById(R.id.titleTextView)).getText().toString());

        badge.performClick();
        AppHarness.idle();
        // Clicking the badge shows a dialog fragment under the tag badgeProfile; its description
        // is read from the fragment's own view.
        BadgeProfileDialogFragment dialog = (BadgeProfileDialogFragment) profile.getSupportFragmentManager().findFragmentByTag("badgeProfile");
        assertEquals("نخستین مکان خود را به نقشه افزودید", ((TextView) dialog.getView().findViewById(R.id.txtdescription)).getText().toString());
    }

    @Test
    public void leaderboardRanksServerScoresAndOpensAPlayerToReport() throws Exception {
        // Two players scored 900 and 800 through accepted history rows; the board must list the
        // higher one first, with index "1" and the score as text.
        CityStore store = AppHarness.server().getStore();
        int top = store.playerFor("leader-31"), second = store.playerFor("runner-31");
        store.update("UPDATE PLAYERS SET NAME=? WHERE ID=?", "نفر اول", top);
        store.update("UPDATE PLAYERS SET NAME=? WHERE ID=?", "نفر دوم", second);
        store.history(top, "accepted", "1001", 900);
        store.history(second, "accepted", "1002", 800);
        MainActivity2 main = startOnline();

        click(main, R.id.tvLeaderBoard);
        LeaderBoardActivity board = AppHarness.nextActivity(LeaderBoardActivity.class);
        ViewPager pages = board.findViewById(R.id.viewpager);
        // The ViewPager's adapter and then the list rows arrive asynchronously from the server, so
        // the test waits for each, idling in between so the page fragments attach.
        AppHarness.await(() -> pages.getAdapter() != null, 30);
        AppHarness.idle();
        ListView rows = currentList(board, pages);
        AppHarness.await(() -> rows.getAdapter().getCount() >= 2, 30);
        LeaderBoardAdapter.LeaderBoardRow first = (LeaderBoardAdapter.LeaderBoardRow) rows.getAdapter().getItem(0);
        assertEquals("نفر اول", first.name);
        assertEquals("900", first.score);
        assertEquals("1", first.index);

        // a row opens that player's profile from the server, where he can be reported
        rows.performItemClick(null, 1, 0);
        ProfileActivity profile = AppHarness.await(() -> AppHarness.nextActivity(ProfileActivity.class), 30);
        assertEquals("نفر دوم", ((TextView) profile.findViewById(R.id.fullNameTextView)).getText().toString());
        profile.findViewById(R.id.reportFloatingActionButton).performClick();
        // The report dialog is the latest dialog shown; its positive button sends the typed text,
        // which must then appear in that player's report row and be confirmed by the report_sent
        // toast.
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.reportDescriptionEditText)).setText("نام نامناسب");
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.await(() -> reportAbout(second) != null, 30);
        assertTrue(reportAbout(second).contains("نام نامناسب"));
        AppHarness.await(() -> ShadowToast.getTextOfLatestToast() != null, 10);
        assertEquals(profile.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Scans every stored row of kind report, parses its DATA as JSON and returns the first whose
     * id field equals the player id as a string; it returns null when none matches, which the
     * await treats as not yet arrived, and wraps checked exceptions so it can run inside a lambda.
     */
    private static String reportAbout(int player) {
        try {
            for (Map<String, Object> row : AppHarness.server().getStore().query("SELECT DATA FROM SRV_REPORTS WHERE KIND='report'"))
                if (new JSONObject((String) row.get("DATA")).optString("id").equals(String.valueOf(player)))
                    return (String) row.get("DATA");
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The ViewPager keeps several LeaderBoardFragment pages attached, and the one whose
     * user-visible hint is set is the current tab; if none is, the test fails with an
     * AssertionError.
     */
    private static ListView currentList(LeaderBoardActivity board, ViewPager pages) {
        for (Fragment page : board.getSupportFragmentManager().getFragments())
            if (page instanceof LeaderBoardFragment && page.getUserVisibleHint())
                return page.getView().findViewById(R.id.leaderBoardListView);
        throw new AssertionError("no visible page");
    }

    @Test
    public void myActionsListMyPointsAndHistory() throws Exception {
        // Here an existing seed player is bound to the token instead of creating one, so the
        // points list comes from that player's rows in the bundled database.
        CityStore store = AppHarness.server().getStore();
        store.bindToken("ali-32", 3);   // seed player 3, Ali Karimi
        app.app().getSharedPreferences("LOGIN", Context.MODE_PRIVATE).edit().putString("loginToken", "ali-32").commit();
        store.history(3, "addPoint", "کتابفروشی", 0);
        MainActivity2 main = startSignedIn("علی کریمی");

        click(main, R.id.tvHistory);
        // The history row starts MyActionActivity for a result with request code 5100; Robolectric
        // does not launch it, so the test builds it from the captured intent.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(5100, started.requestCode);
        MyActionActivity actions = Robolectric.buildActivity(MyActionActivity.class, started.intent).setup().get();
        ViewPager pages = actions.findViewById(R.id.viewpager);
        TabLayout tabs = actions.findViewById(R.id.tabLayout);
        // The screen opens on the points tab, while tab 0 is history, which the second half of the
        // test checks.
        assertEquals("مکان‌های من", tabs.getTabAt(pages.getCurrentItem()).getText().toString());

        // my points: Ali's rows of the bundled database
        RecyclerView points = actions.findViewById(R.id.rvMain);
        AppHarness.await(() -> points.getAdapter() != null, 30);
        // Six is the number of that player's points in the bundled database, independent of the
        // single place added on the server.
        assertEquals(6, points.getAdapter().getItemCount());
        // history: his actions on the server, newest first
        ListView history = actions.findViewById(R.id.listView);
        assertEquals("تاریخچه", tabs.getTabAt(0).getText().toString());
        AppHarness.await(() -> history.getAdapter().getCount() >= 2, 30);
        // Newest first: the badge is logged after the place that earned it, so it is item 0 and
        // the addPoint entry is item 1.
        HistoryLogAdapter.HistoryLogItem badge = (HistoryLogAdapter.HistoryLogItem) history.getAdapter().getItem(0);
        HistoryLogAdapter.HistoryLogItem added = (HistoryLogAdapter.HistoryLogItem) history.getAdapter().getItem(1);
        assertEquals("نخستین مکان", badge.getDescription());
        assertEquals("مکان «کتابفروشی» را افزودید", added.getDescription());
    }

    @Test
    public void logOutClearsLocalDataAndTheServerForgetsTheToken() throws Exception {
        signedInAs("reza-30", "رضا");
        MainActivity2 main = startSignedIn("رضا");
        // Extra entries in ROUTING and FAVORITE let the test show that logout clears preference
        // files beyond LOGIN.
        main.getSharedPreferences("ROUTING", Context.MODE_PRIVATE).edit().putBoolean("avoid_traffic", true).commit();
        main.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE).edit().putBoolean("1001", true).commit();

        // The logout dialog's positive button starts the background logout and clearing, which the
        // loop below waits for.
        click(main, R.id.ibLogout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the logout job and the clearing run in the background; the restart 7 s later (System.exit) is not reached
        CityStore store = AppHarness.server().getStore();
        // the clearing ends by writing app_version back into the cleared NESHAN preferences
        for (int i = 0; i < 300 && (main.getSharedPreferences("LOGIN", Context.MODE_PRIVATE).contains("loginToken")
                || main.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getAll().size() != 1
                || !store.query("SELECT * FROM SRV_TOKENS WHERE TOKEN='reza-30'").isEmpty()); i++) {
            // Polls at most 300 times, 50 apart with an idle each time, until the token is gone
            // from LOGIN, NESHAN holds exactly one entry and the server has dropped the token row;
            // the assertions then report whichever condition did not come true.
            Thread.sleep(50);
            AppHarness.idle();
        }
        // After clearing, NESHAN holds only app_version 18, the other files are empty and the
        // profile reports player id -1.
        assertTrue(main.getSharedPreferences("LOGIN", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(main.getSharedPreferences("ROUTING", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(main.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(Collections.singletonMap("app_version", 18), main.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getAll());
        assertEquals(-1, UserProfile.getInstance(main).getPlayerId());
        assertTrue(store.query("SELECT * FROM SRV_TOKENS WHERE TOKEN='reza-30'").isEmpty());
    }

    /**
     * Finds the attached WhereIsFragment whose followings argument equals the flag; the tests pass
     * true for the list of players being followed.
     */
    private static WhereIsFragment page(WhereIsActivity whereIs, boolean followings) {
        for (Fragment page : whereIs.getSupportFragmentManager().getFragments())
            if (page instanceof WhereIsFragment && page.getArguments().getBoolean("followings") == followings)
                return (WhereIsFragment) page;
        throw new AssertionError("no page");
    }

    /**
     * Builds the intent a notification button would send: the action's enum name as the intent
     * action and the other player's id under playerId inside a bundle named more.
     */
    private static Intent notificationButton(NeshanNotificationService.NotificationAction action, int playerId) {
        Bundle more = new Bundle();
        more.putInt("playerId", playerId);
        return new Intent(action.name()).putExtra("more", more);
    }

    @Test
    public void whereIsFollowApproveShareAndSeeAFriend() throws Exception {
        // The second phone is simulated with the app's own WhereApi client calling the server
        // directly; getWhere registers that player and returns the code the first player will type
        // in.
        CityStore store = AppHarness.server().getStore();
        int ali = signedInAs("ali-33", "علی");
        WhereApi saras = ServiceFactory.getWhereisService();   // Sara's phone
        int sara = store.playerFor("sara-33");
        int sarasCode = saras.getWhere(sara, "sara-33", "karaj", "سارا").execute().body().code;
        MainActivity2 main = startSignedIn("علی");

        click(main, R.id.tvWhereIs);   // the drawer row the code hides
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The drawer starts WhereIsActivity for a result with request code 8035; the test builds
        // it from the captured intent and waits until the player's own code shows as six digits.
        assertEquals(8035, started.requestCode);
        WhereIsActivity whereIs = Robolectric.buildActivity(WhereIsActivity.class, started.intent).setup().get();
        TextView code = whereIs.findViewById(R.id.tvCode);
        AppHarness.await(() -> code.getText().toString().matches("\\d{6}"), 30);

        // Ali follows Sara by her code; she accepts on her phone
        page(whereIs, true).getView().findViewById(R.id.ibAdd).performClick();
        // Typing the other player's code into the add dialog and pressing its right button stores
        // a follow row, which the other phone then accepts through its client.
        Dialog enter = ShadowDialog.getLatestDialog();
        ((EditText) enter.findViewById(R.id.etInput)).setText(String.valueOf(sarasCode));
        enter.findViewById(R.id.tvRight).performClick();
        AppHarness.await(() -> !query(store, "SELECT * FROM SRV_FOLLOWS WHERE FOLLOWER=? AND FOLLOWED=?", ali, sara).isEmpty(), 30);
        assertTrue(saras.confirmWhere(sara, "sara-33", "karaj", ali, ApprovalOption.Accept).execute().isSuccessful());

        // Sara asks to follow Ali; he accepts with the notification's button, which also refreshes the screen
        assertTrue(saras.addWhere(sara, "sara-33", "karaj", Integer.parseInt(code.getText().toString())).execute().isSuccessful());
        // The notification service handles acceptWhereIS for the asking player as the
        // notification's button would; the await needs the follow state to be accepted and the
        // followings list to show one row, which only happens after the screen refreshes.
        Robolectric.buildIntentService(NeshanNotificationService.class,
                notificationButton(NeshanNotificationService.NotificationAction.acceptWhereIS, sara)).create().handleIntent();
        AppHarness.await(() -> "accepted".equals(state(store, sara, ali)) && page(whereIs, true).getView() != null
                && ((ListView) page(whereIs, true).getView().findViewById(R.id.lvMain)).getAdapter().getCount() == 1, 30);

        // Sara asks where Ali is; his "send" button answers with the last fix of the trip tracker
        Location fix = new Location("gps");
        // The saved last location stands in for the trip tracker's fix; the sendWhereIs action
        // reads it and posts it to the server for the asking player, so SRV_LOCATIONS gets
        // longitude 50.9712.
        fix.setLongitude(50.9712);
        fix.setLatitude(35.8431);
        fix.setAccuracy(12);
        fix.setTime(1700000000000L);
        OdMatrixPrefs.getInstance(main).saveLastLocation(fix);
        assertTrue(saras.fetchLocateRequest(sara, "sara-33", "karaj", ali).execute().isSuccessful());
        Robolectric.buildIntentService(NeshanNotificationService.class,
                notificationButton(NeshanNotificationService.NotificationAction.sendWhereIs, sara)).create().handleIntent();
        AppHarness.await(() -> !query(store, "SELECT * FROM SRV_LOCATIONS WHERE PLAYER_ID=? AND FOR_PLAYER=?", ali, sara).isEmpty(), 30);
        assertEquals(50.9712, (Double) query(store, "SELECT LNG FROM SRV_LOCATIONS WHERE PLAYER_ID=? AND FOR_PLAYER=?", ali, sara).get(0).get("LNG"), 1e-9);

        // Ali asks where Sara is with the find button of her row; she answers
        ListView followings = page(whereIs, true).getView().findViewById(R.id.lvMain);
        // Asking the adapter for row 0 builds it without laying the list out, so its find button
        // can be clicked; the click stores a locate request from this player to the followed one.
        followings.getAdapter().getView(0, null, followings).findViewById(R.id.ibFind).performClick();
        AppHarness.await(() -> !query(store, "SELECT * FROM SRV_LOCATE_REQUESTS WHERE ASKER=? AND ASKED=?", ali, sara).isEmpty(), 30);
        assertTrue(saras.updateLocation(sara, "sara-33", "karaj", ali, 50.9801, 35.8202, 20, 1700000100000L).execute().isSuccessful());
        // her answer reaches Ali's phone by push, which is not available here: the test stores it where the push
        // handler keeps it and sends the refresh broadcast
        Map<String, Object> answer = query(store, "SELECT * FROM SRV_LOCATIONS WHERE PLAYER_ID=? AND FOR_PLAYER=?", sara, ali).get(0);
        // Saves the answer in WhereIsCache under the friend's id with lng, lat, accuracy and time
        // copied from the server row; the where-is broadcast then makes the screen rebuild its
        // list, whose row now shows the location button.
        WhereIsCache.getInstance(main).save(sara, new JSONObject().put("lng", answer.get("LNG")).put("lat", answer.get("LAT"))
                .put("accuracy", answer.get("ACCURACY")).put("time", answer.get("TIME")));
        whereIs.sendBroadcast(new Intent("where-is"));
        AppHarness.await(() -> page(whereIs, true).getView() != null && ((ListView) page(whereIs, true).getView().findViewById(R.id.lvMain)).getAdapter() != null, 30);
        ListView refreshed = page(whereIs, true).getView().findViewById(R.id.lvMain);
        View row = refreshed.getAdapter().getView(0, null, refreshed);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ibLocation).getVisibility());

        // her location on Ali's map
        row.findViewById(R.id.ibLocation).performClick();
        // The location button finishes the activity with a result, which the test hands to the
        // main activity between pause and resume as a real return would, then advances the clock
        // by 2500 so the map can move.
        assertTrue(whereIs.isFinishing());
        app.main.pause();
        shadowOf(main).receiveResult(started.intent, shadowOf(whereIs).getResultCode(), shadowOf(whereIs).getResultIntent());
        app.main.resume();
        AppHarness.idleFor(2500);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("showPersonWhereIs"));
        // The friend's WGS84 point is projected with the map's projection and compared on X with
        // the map's focus, with a tolerance of 1 map unit.
        MapPos friend = MapView.projection.fromWgs84(new MapPos(50.9801, 35.8202));
        assertEquals(friend.getX(), main.getMapView().getFocusPos().getX(), 1);
    }

    /** A "where is" refresh while the code is valid counts down afresh: the code stays shown until it runs out. */
    @Test
    public void whereIsCodeStaysShownAfterARefresh() throws Exception {
        // Built directly since no result is needed; after 6 of the code's 10 minutes a refresh
        // must restart the countdown, so a further 5 minutes, 11 in all, still finds a six-digit
        // code shown.
        signedInAs("ali-34", "علی");
        WhereIsActivity whereIs = Robolectric.buildActivity(WhereIsActivity.class).setup().get();
        TextView code = whereIs.findViewById(R.id.tvCode);
        AppHarness.await(() -> code.getText().toString().matches("\\d{6}"), 30);
        AppHarness.idleFor(6 * 60 * 1000);   // the code is valid for 10 minutes

        whereIs.sendBroadcast(new Intent("where-is"));
        AppHarness.idle();
        // vLoad returning to GONE marks the refresh as complete before the clock advances again.
        AppHarness.await(() -> whereIs.findViewById(R.id.vLoad).getVisibility() == View.GONE, 30);
        AppHarness.idleFor(5 * 60 * 1000);
        assertTrue(code.getText().toString(), code.getText().toString().matches("\\d{6}"));
    }

    /**
     * Wraps the store's checked exceptions in IllegalStateException so queries can run inside
     * await lambdas.
     */
    private static List<Map<String, Object>> query(CityStore store, String sql, Object... args) {
        try {
            return store.query(sql, args);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null while no follow row exists between the two players, otherwise that row's STATE,
     * such as accepted.
     */
    private static String state(CityStore store, int follower, int followed) {
        List<Map<String, Object>> rows = query(store, "SELECT STATE FROM SRV_FOLLOWS WHERE FOLLOWER=? AND FOLLOWED=?", follower, followed);
        return rows.isEmpty() ? null : (String) rows.get(0).get("STATE");
    }
}
