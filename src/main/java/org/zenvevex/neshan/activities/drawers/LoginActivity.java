/*
 * Hosts a web login page in a WebView and connects it to native code. setupViews loads the login
 * URL with the saved token as a query parameter and a header, plus a uuid derived from the token,
 * and the WebViewClient closes the screen on most load errors. The page calls back through
 * JavaScriptInterface to set the title, pass a new token to JobManager, close the screen or ask
 * for a profile picture. A picked picture is shrunk and Base64-encoded into imageBase64 in
 * onActivityResult under request 1002, then the page's okFile() is called and it reads the picture
 * once through getFileResult.
 */
package org.zenvevex.neshan.activities.drawers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.zenvevex.neshan.data.sender.JobManager;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.util.StringUtils;

public class LoginActivity extends AppCompatActivity {

    WebView webView;
    ProgressBar progressBar;
    private Toolbar toolbar;
    private Typeface typeface;
    /**
     * Holds the last encoded picture until getFileResult hands it to the page and clears it; null
     * means nothing is pending.
     */
    private String imageBase64 = null;
    /**
     * Target file for a camera capture; set on every openImageChooser call and used when the
     * result carries no data URI.
     */
    private Uri photoUri = null;
    /**
     * Set only by the page through changePic; while true, onBackPressed asks before leaving.
     */
    private boolean profilePicChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
        // Stored in the field after setupViews, which builds its own local copy, so onBackPressed
        // can style the dialog buttons with it.
        typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow goes through onBackPressed, so it gets the same unsaved-picture
        // prompt and web history handling as the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupViews() {
        Typeface typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));

        setContentView(R.layout.activity_login);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A non-empty title is set before the reflection below so that the Toolbar has already
        // created the title view it reads.
        toolbar.setTitle("...");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Apply the custom font to the toolbar title through its private text view
        try {
            Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            TextView mTitleTextView = (TextView) f.get(toolbar);
            mTitleTextView.setTypeface(typeface);
            mTitleTextView.setTextSize(getResources().getInteger(R.integer.action_title));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        webView = (WebView) findViewById(R.id.wvMain);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the spinner and calls the page's enable() function once loading completes;
                // evaluateJavascript exists from API 19, so older versions run it as a javascript:
                // URL.
                progressBar.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= 19) {
                    view.evaluateJavascript(
                            "enable();",
                            null);
                } else {
                    view.loadUrl("javascript:enable();");
                }
            }

            @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Failures for the favicon or the BNazanin font are ignored; any other resource
                // error shows a toast and closes the screen.
                if(req.getUrl().getPath().contains("favicon.ico"))
                    return;

                if(req.getUrl().getPath().contains("BNazanin"))
                    return;
                Toast.makeText(LoginActivity.this, getString(R.string.web_error), Toast.LENGTH_SHORT).show();
                finish();
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // In this older callback only favicon failures are ignored.
                if(failingUrl.contains("favicon.ico"))
                    return;
                Toast.makeText(LoginActivity.this, getString(R.string.web_error), Toast.LENGTH_SHORT).show();
                finish();
            }

            @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view,
                                            WebResourceRequest request, WebResourceResponse errorResponse) {
                // An HTTP error status on any resource other than the favicon also closes the
                // screen.
                if(request.getUrl().getPath().contains("favicon.ico"))
                    return;
                Toast.makeText(LoginActivity.this, getString(R.string.web_error), Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate problem shows the error toast and closes the screen without
                // proceeding with the load.
                Toast.makeText(LoginActivity.this, getString(R.string.web_error), Toast.LENGTH_SHORT).show();
                finish();
            }

        });


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Page console output goes to logcat as line:source, a tab, then the message;
                // returning true marks it handled.
                Log.d("web-view",consoleMessage.lineNumber() + ":" + consoleMessage.sourceId() + "\t" + consoleMessage.message());
                return true;
            }

            @Override
            public void onConsoleMessage(String message, int lineNumber,
                                         String sourceID) {
                // Used for debugging
                Log.d("androidruntime",
                        "Show console messages, Used for debugging: "
                                + message);
            }
        });

        webView.canGoBackOrForward(0);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(2);
        webView.getSettings().setAppCacheEnabled(false);
        // Exposes JavaScriptInterface to the page as the global object JSInterface.
        webView.addJavascriptInterface(new JavaScriptInterface(this), "JSInterface");

        // The same token travels both in the query string and in the TOKEN header.
        String token = AppHelper.getLoginToken(this);
        // The uuid is the first 13 characters of a hash of the salted token
        String uuid = StringUtils.hash(token + "UUID_SALT_PLACEHOLDER");
        // When hashing yields null, the uuid falls back to 13 'M' characters, made by replacing
        // each NUL of a 13-char array; otherwise the hash must be at least 13 characters long for
        // the substring.
        if (uuid == null)
            uuid = new String(new char[13]).replace("\0", "M");
        else uuid = uuid.substring(0, 13);
        Map<String, String> headers = new HashMap<>();
        headers.put("TOKEN", token);
        // Called after the earlier setting calls, so where both set the cache mode or the app
        // cache flag, the values from configureWebSettings are the ones in effect when the page
        // loads.
        configureWebSettings();
        //load url
        webView.loadUrl("https://map.example/mobile_login" + "?token=" +
                        token + "&uuid=" + uuid,
                headers);
    }

    /**
     * Offers gallery pick and camera capture in one chooser; the answer comes back to
     * onActivityResult under request 1002.
     */
    protected void openImageChooser() {

        // Camera shots go to Pictures/lbs on external storage, created on first use, with a
        // millisecond timestamp name such as IMG_<millis>.jpg so repeated shots don't overwrite
        // each other.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "lbs");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        photoUri = Uri.fromFile(new File( folder + File.separator + "IMG_"
                + String.valueOf(System.currentTimeMillis()) + ".jpg"));


        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileIntent.setType("image/*");

        Intent chooserIntent = Intent.createChooser(fileIntent,
                "\u0627\u0646\u062a\u062e\u0627\u0628 \u0639\u06a9\u0633 \u067e\u0631\u0648\u0641\u0627\u06cc\u0644"); // Choose a profile image
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{takePictureIntent}); // Set camera intent as extra
        startActivityForResult(chooserIntent, 1002);
    }

    /**
     * Turns on DOM storage, file access and an app cache of 8388608 bytes in the app's cache
     * directory, and sets LOAD_DEFAULT so cached content is used where it is still valid.
     */
    private void configureWebSettings() {
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheMaxSize(8388608L); // 8MB
        webView.getSettings().setAppCachePath(getCacheDir().getPath());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

    }

    /**
     * The storage permission asked for under 1003 answers here; once granted, onActivityResult opens the chooser for it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A refused or empty grant for 1003 stops here; any other request code is passed to
        // onActivityResult, which ignores codes other than 1002 and 1003.
        if (requestCode == 1003 && (grantResults.length == 0
                || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        onActivityResult(requestCode, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1003 reaches here from onRequestPermissionsResult once storage is granted, and
        // opens the chooser.
        if(requestCode == 1003) {
            openImageChooser();
        } else if (requestCode == 1002) {
            Uri uri = null;
            if (resultCode == RESULT_OK) {
                try {
                    // A gallery pick returns its URI in data; a camera capture with EXTRA_OUTPUT
                    // may return no data, so the prepared photoUri is used instead.
                    if (null == data || data.getData() == null) {
                        uri = photoUri;
                    } else {

                        uri = data.getData();
                    }
                } catch (Exception e) {
                    Toast.makeText(this.getApplicationContext(), "activity :" + e,
                            Toast.LENGTH_LONG).show();
                }
            }
            // A cancelled result leaves uri null, and nothing is sent to the page.
            if (uri != null) {
                try {
                    // The full image is decoded, shrunk to 512 px on its long side, and kept as
                    // Base64 PNG text in imageBase64.
                    Bitmap thumb = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                    thumb = createThumbnail(thumb);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    thumb.compress(Bitmap.CompressFormat.PNG, 90, byteArrayOutputStream);

                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    final String photo = new String(
                            Base64.encode(byteArray, Base64.DEFAULT));
                    imageBase64 = photo;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The page is told to fetch the picture even when decoding failed; getFileResult
                // then gives it whatever imageBase64 still holds.
                webView.loadUrl ("javascript:okFile();");
            }
        }
    }

    /**
     * Scales so the longer side becomes 512 and the other keeps the aspect ratio, then
     * extractThumbnail centre-crops to that size. Example: a 1000x2000 (w x h) image gives ratio
     * 512/2000 = 0.256 and a 256x512 result, while a square or landscape image uses the width, so
     * 800x600 gives 512x384. Smaller images are scaled up the same way.
     */
    private Bitmap createThumbnail(Bitmap source) {
        int size = 512;
        Bitmap thumbnail = null;
        int h = source.getHeight();
        int w = source.getWidth();
        if (h > w) {
            float ratio = size / (float) h;
            thumbnail = ThumbnailUtils.extractThumbnail(source, (int) (w * ratio), size);
        } else {
            float ratio = size / (float) w;
            thumbnail = ThumbnailUtils.extractThumbnail(source, size, (int) (h * ratio));
        }
        return thumbnail;
    }

    @Override
    public void onBackPressed() {
        // After a reported picture change, the dialog's positive button leaves without saving, and
        // its negative button runs fireSubmit() in the page instead of leaving.
        if (profilePicChanged) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.profile_title);
            builder.setMessage(R.string.profile_save_mesage);
            builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    LoginActivity.this.finish();
                }
            });
            builder.setNegativeButton(R.string.save_change, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LoginActivity.this.webView.loadUrl ("javascript:fireSubmit();");
                    dialog.dismiss();
                }
            });
            final AlertDialog alert = builder.show();
            // The buttons exist only after show(), so the font is applied to them afterwards.
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(typeface);
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(typeface);
        } else {
            // Otherwise back first steps through the WebView's history and leaves the activity
            // only when there is no page to go back to.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * The page's JavaScript calls these methods on a WebView thread rather than the UI thread,
     * which is why UI work here is posted with runOnUiThread.
     */
    public class JavaScriptInterface
    {
        LoginActivity activity;
        public JavaScriptInterface(LoginActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void setToken(String token)
        {
            // An empty token or the text "null" in any case is not confirmed, but the queued jobs
            // are still run.
            if (token != null && token.length() > 0 && !token.equalsIgnoreCase("null")) {
                JobManager.getInstance(activity).confirmTokenJob(token);
            }
            JobManager.getInstance(activity).executeAll();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A non-cancellable wait dialog stays up for 10000 ms, then closes itself
                        // and the activity.
                        final ProgressDialog dialog = new ProgressDialog(activity);
                        dialog.setTitle(activity.getString(R.string.login_wait));
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.cancel();
                                if(activity != null) {
                                    activity.finish();
                                }
                            }
                        }, 10000L);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public void setTitle(final String title)
        {// must be final
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    activity.toolbar.setTitle(title);

                }
            });

        }

        @JavascriptInterface
        public void finish(final String message)
        {// must be final
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A null or empty message closes the screen without a toast.
                    if(message != null && message.length() > 0) {
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                    activity.finish();
                }
            });
        }

        @JavascriptInterface
        public void openFileChooser() {
            // From API 23 storage access is a runtime grant; without it a request is made under
            // 1003, and the chooser opens later through onRequestPermissionsResult.
            if(Build.VERSION.SDK_INT >= 23) {
                if(LoginActivity.this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE )
                        != PackageManager.PERMISSION_GRANTED &&
                        LoginActivity.this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE )
                                != PackageManager.PERMISSION_GRANTED){
                    LoginActivity.this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1003);
                } else {
                    LoginActivity.this.openImageChooser();
                }
            } else {
                LoginActivity.this.openImageChooser();
            }
        }

        @JavascriptInterface
        public String getFileResult() {
            // Hands the pending picture over once: the field is cleared, so a second call returns
            // null until another image is picked.
            String result = imageBase64;
            imageBase64 = null;
            return result;
        }

        @JavascriptInterface
        public void changePic(){
            // Records an unsaved picture change so that onBackPressed prompts before leaving.
            this.activity.profilePicChanged = true;
        }
    }
}
