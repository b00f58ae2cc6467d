/*
 * Checks a remote version descriptor and, when it announces a newer build for this app, makes sure
 * a matching APK is in the app's external downloads folder and records its details in the "UPDATE"
 * preferences. onHandleIntent fetches the JSON stream. parseVersionInfo keeps it only when all
 * five keys are present. checkUpdate then either reuses a downloaded file whose MD5 matches or
 * starts a DownloadTask on the AsyncTask thread pool. Both paths write the preferences only after
 * a checksum match, so a stored "address" refers to a file that was verified when it was saved.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.tools.net.ApiClient;
import org.zenvevex.neshan.util.FileUtils;
import org.zenvevex.neshan.util.JsonUtils;
import org.zenvevex.neshan.util.StringUtils;

public class AutoUpdateService extends IntentService {

    /**
     * Base address; the version descriptor path is appended to it in onHandleIntent.
     */
    private String updateUrl = "https://update.example/";

    public AutoUpdateService() {
        super("AutoUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String versionUrl = updateUrl + "karaj/version.json";
        // Without a network connection the intent is dropped, and nothing here schedules a retry.
        if (AppHelper.hasNetworkConnection(this))
            ApiClient.getStream(ApiClient.HttpMethod.GET, versionUrl, null, this::parseVersionInfo, null);
    }

    /**
     * Reads the whole stream into a string. An empty response, malformed JSON or a missing key
     * ends the check silently; IO and JSON errors are only printed.
     */
    private void parseVersionInfo(InputStream is) {
        try {
            String response = StringUtils.readStream(is);
            if (StringUtils.hasContent(response)) {
                JSONObject jsonObject = new JSONObject(response);
                // All five keys are required because checkUpdate and DownloadTask read each one
                // with getInt or getString, which throw when a key is absent.
                if (JsonUtils.hasAllKeys(jsonObject, "version", "url", "type", "md5", "target"))
                    checkUpdate(jsonObject);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts a descriptor whose target is 18 or -1, and acts only when its version is above 18,
     * the same number UserInfoService reports as the app version. For example, version 19 with
     * target -1 proceeds, while version 18 with target 18 does nothing.
     */
    protected void checkUpdate(JSONObject responseJson) throws JSONException {
        final int newVersion = responseJson.getInt("version");
        final int target = responseJson.getInt("target");
        final String updateType = responseJson.getString("type");
        final String md5 = responseJson.getString("md5");
        if (target == 18 || target == -1) {
            if (newVersion > 18) {
                // For version 19 the file is "<package name>.19.apk" in the downloads folder.
                // DownloadTask builds the same path, so a later check finds the file this one
                // downloads.
                final String filePath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + getPackageName() + "." + newVersion + ".apk";

                File file = new File(filePath);
                // An existing file with the right MD5 is reused without any network traffic. A
                // mismatching one is deleted so the download starts from an empty path.
                if (file.exists()) {
                    if (FileUtils.verifyMd5(md5, file)) {
                        saveUpdateInfo(newVersion, target, updateType, filePath, md5);
                        return;
                    } else file.delete();
                }

                // The whole JSON object is passed, and the task reads its fields again in its
                // constructor.
                new DownloadTask(responseJson).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Stores the verified update under fixed keys, with the file path under "address". apply
     * writes to disk asynchronously.
     */
    private void saveUpdateInfo(int version, int target, String type, String filePath, String md5) {
        SharedPreferences preferences = getSharedPreferences("UPDATE", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("version", version);
        editor.putInt("target", target);
        editor.putString("type", type);
        editor.putString("address", filePath);
        editor.putString("md5", md5);
        editor.apply();
    }

    /**
     * Downloads the APK on a background thread and verifies it. Its fields are copied from the
     * descriptor in the constructor; if parsing fails there, the exception is printed and the
     * fields keep their defaults.
     */
    private class DownloadTask extends AsyncTask<Void, Void, Boolean> {

        private URL url;
        private String type;
        private String filePath;
        private String md5;
        private int version;
        private int target;

        DownloadTask(JSONObject responseJson) {
            try {
                this.url = new URL(responseJson.getString("url"));
                this.version = responseJson.getInt("version");
                this.target = responseJson.getInt("target");
                this.type = responseJson.getString("type");
                this.md5 = responseJson.getString("md5");
                this.filePath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + getPackageName() + "." + version + ".apk";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpURLConnection connection = null;
            InputStream input = null;
            OutputStream outputStream = null;
            try {

                connection = (HttpURLConnection) url.openConnection();

                // Both the connect and read timeouts are 15 seconds, so a stalled server ends the
                // task with an exception instead of blocking the pool thread.
                connection.setConnectTimeout(15 * 1000);
                connection.setReadTimeout(15 * 1000);
                connection.connect();

                // Any status other than 200 writes nothing and falls through to return false.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    input = connection.getInputStream();
                    // FileOutputStream truncates any file already at this path.
                    outputStream = new FileOutputStream(filePath);
                    byte[] data = new byte[4096];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        outputStream.write(data, 0, count);
                    }
                    // The streams are closed before verification so that every byte is on disk
                    // when the MD5 is computed. The second close in finally has no further effect.
                    outputStream.flush();
                    outputStream.close();
                    input.close();

                    File file = new File(filePath);
                    // A file that fails the checksum is deleted, so the next check downloads again
                    // instead of reusing it.
                    if (file.exists() && FileUtils.verifyMd5(md5, file))
                        return true;
                    else
                        file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (outputStream != null) outputStream.close();
                } catch (IOException ignored) {
                }
                try {
                    if (input != null) input.close();
                } catch (IOException ignored) {
                }
                if (connection != null) connection.disconnect();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            super.onPostExecute(updated);
            // Boolean.TRUE.equals treats a null result as failure, so preferences are written only
            // after a verified download.
            if (Boolean.TRUE.equals(updated))
                saveUpdateInfo(version, target, type, filePath, md5);
        }
    }

}
