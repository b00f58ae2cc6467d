package org.zenvevex.neshan.activities.drawers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.zenvevex.neshan.AppHarness;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.karaj.R;

/**
 * Account and community jobs from the left drawer (J28-J33) against the replacement servers: log in through
 * the sign-in page's JavaScript bridge, profiles with badges and a report, log out, the leaderboard, my
 * actions and "where is".
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** The device's media provider: it takes the camera's output file (an app targeting SDK 28 may pass a file uri). */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private MainActivity2 startOnline() throws Exception {
        MainActivity2 main = app.startFromLauncher();
        main.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putString("ping_state", "online").commit();
        return main;
    }

    private static void click(Activity activity, int drawerRow) {
        activity.findViewById(R.id.fLeftDrawer).findViewById(drawerRow).performClick();
        AppHarness.idle();
    }

    /** What the sign-in page does when the user submits a name: its reply script hands this token to the app. */
    private static String signIn(String name) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL("http://map.example/mobile_login").openConnection();
        page.setDoOutput(true);
        page.getOutputStream().write(("name=" + java.net.URLEncoder.encode(name, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        try (InputStream in = page.getInputStream()) {
            Matcher token = Pattern.compile("JSInterface\\.setToken\\('(\\w+)'\\)").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(token.find());
            return token.group(1);
        }
    }

    @Test
    public void logInThroughTheSignInPageAndPickAProfileImage() throws Exception {
        MainActivity2 main = startOnline();
        click(main, R.id.flHeader);   // a guest: the header opens the sign-in page
        LoginActivity login = AppHarness.nextActivity(LoginActivity.class);
        assertNotNull(login);
        ShadowWebView web = shadowOf((WebView) login.findViewById(R.id.wvMain));
        assertTrue(web.getLastLoadedUrl().startsWith("https://map.example/mobile_login?token="));
        LoginActivity.JavaScriptInterface page = (LoginActivity.JavaScriptInterface) web.getJavascriptInterface("JSInterface");

        // the page's picture button: storage permission first, then the chooser; its result goes back to the page
        page.openFileChooser();
        ShadowActivity shadow = shadowOf(login);
        assertEquals(1003, shadow.getNextStartedActivityForResult().requestCode);   // the permission prompt
        shadowOf(app.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        login.onRequestPermissionsResult(1003, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(1002, chooser.requestCode);
        File picture = new File(login.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals("javascript:okFile();", web.getLastLoadedUrl());
        assertNotNull(page.getFileResult());

        // the user signs in as Mina; the page hands her token to the app, which confirms it with the server
        String minas = signIn("مینا");
        page.setToken(minas);
        AppHarness.await(() -> "مینا".equals(UserProfile.getInstance(main).getFullName()), 30);
        assertEquals(minas, login.getSharedPreferences("LOGIN", Context.MODE_PRIVATE).getString("loginToken", null));
        AppHarness.idleFor(10000);
        assertTrue(login.isFinishing());
    }
}
