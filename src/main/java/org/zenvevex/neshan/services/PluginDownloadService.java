package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.handler.PluginManager;
import org.zenvevex.neshan.tools.plugins.data.PluginItem;

public class PluginDownloadService extends IntentService {

    public PluginDownloadService() {
        super("PluginDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A missing intent or a missing required extra ends the request without any broadcast, so
        // listeners hear nothing for it.
        if (intent == null || !intent.hasExtra("url") || !intent.hasExtra("tag"))
            return;

        InputStream is = null;
        OutputStream os = null;
        String tag = intent.getStringExtra("tag");
        // The version defaults to 1 and is saved only after a successful install.
        int version = intent.getIntExtra("version", 1);
        String mUrl = intent.getStringExtra("url");

        // Check for ping
        if (!AppHelper.isPingOnline(this)) {
            Intent i = new Intent();
            i.setAction("pluginDownloadService");
            i.putExtra("status", 4);
            i.putExtra("tag", tag);
            sendBroadcast(i);
            return;
        }

        try {

            URL url = new URL(mUrl);
            // The extension is the text after the last dot of the URL. For example, ".../db.zip"
            // gives "zip", so the file is written to "<cache>/<tag>.zip".
            String ext = mUrl.substring(mUrl.lastIndexOf('.') + 1);
            URLConnection conn = url.openConnection();
            conn.setUseCaches(false);
            conn.connect();
            final int fileLength = conn.getContentLength();
            final String outputPath = getCacheDir() + "/" + tag + "." + ext;

            // Download file
            is = new BufferedInputStream(conn.getInputStream());
            os = new FileOutputStream(outputPath);
            byte data[] = new byte[8192];
            long total = 0;
            int count;
            int oldCount = 0;
            while ((count = is.read(data)) != -1) {

                // Check if this is cancelled
                if (PluginManager.isCancelled(this)) {
                    Intent i = new Intent();
                    i.setAction("pluginDownloadService");
                    i.putExtra("status", 3);
                    i.putExtra("tag", tag);
                    sendBroadcast(i);
                    return;
                }

                total += count;
                os.write(data, 0, count);
                // For example, 40960 bytes of a 409600-byte file gives 10. A broadcast is sent
                // only when this value rises above oldCount, the last percentage sent, so at most
                // one is sent per percentage step.
                int progress = (int) ((total * 100) / fileLength);
                if (progress > oldCount) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("pluginDownloadService");
                    broadcastIntent.putExtra("status", 1);
                    broadcastIntent.putExtra("tag", tag);
                    broadcastIntent.putExtra("progress", progress);
                    sendBroadcast(broadcastIntent);
                    oldCount = progress;
                }

            }

            // Save data to disk
            boolean finished = true;
            // The streams are closed before installation so that the archive is complete on disk.
            // The later closeQuietly calls then have no effect.
            os.flush();
            os.close();
            is.close();

            //If everything was ok, now finish installation
            PluginItem p = PluginManager.findPlugin(this, tag);
            if (p != null) {
                switch (p.type) {
                    case dataBaseAdder:
                        finished = unzipPlugin(this, outputPath);
                        break;
                    case codeCompiler:
                        break;
                    default:
                        finished = false;
                }
            } else finished = false;


            if (finished) {
                // Send ready broadcast
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("pluginDownloadService");
                broadcastIntent.putExtra("status", 2);
                broadcastIntent.putExtra("tag", tag);
                sendBroadcast(broadcastIntent);
                // Check if this is available now, save installed version
                if (PluginManager.isPluginAvailable(this, tag))
                    PluginManager.saveVersion(this, tag, version);
            } else {
                Intent i = new Intent();
                i.setAction("pluginDownloadService");
                i.putExtra("status", 4);
                i.putExtra("tag", tag);
                sendBroadcast(i);
            }


        } catch (Exception e) {
            e.printStackTrace();
            Intent i = new Intent();
            i.setAction("pluginDownloadService");
            i.putExtra("status", 4);
            i.putExtra("tag", tag);
            sendBroadcast(i);
        } finally {
            closeQuietly(os);
            closeQuietly(is);
        }
    }

    /**
     * Extracts every entry into the plugins folder and deletes the downloaded archive on success.
     * It returns false if the folder cannot be created or a directory entry cannot be made.
     * IOExceptions, including rejected entry paths, propagate to onHandleIntent, which sends
     * status 4.
     */
    public boolean unzipPlugin(Context context, String inputData) throws IOException {
        InputStream fileInputStream = new FileInputStream(inputData);
        String directory = context.getApplicationInfo().dataDir + "/plugins";
        ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
        try {
            ZipEntry zipEntry = null;
            //Make directory if needed
            File csvDirFile = new File(directory);
            if (!csvDirFile.exists())
                if (!csvDirFile.mkdirs())
                    return false;
            //Unzip files
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (zipEntry.isDirectory()) {
                    // Every entry name goes through resolveEntry, so a name containing ".." that
                    // leads out of the plugins folder aborts the whole extraction.
                    File file = resolveEntry(csvDirFile, zipEntry.getName());
                    // mkdirs returns false when the directory already exists, so the isDirectory
                    // check lets existing directories pass.
                    if (!file.mkdirs() && !file.isDirectory())
                        return false;
                } else {
                    //Delete file if exists
                    File file = resolveEntry(csvDirFile, zipEntry.getName());
                    if (file.exists())
                        file.delete();

                    FileOutputStream fout = new FileOutputStream(file);
                    try {
                        // ZipInputStream reports end of stream at the end of the current entry, so
                        // copyStream writes only this entry's bytes.
                        copyStream(zipInputStream, fout);
                        fout.flush();
                    } finally {
                        fout.close();
                    }
                }
            }
            // delete zip file
            new File(inputData).delete();
            return true;
        } finally {
            zipInputStream.close();
            fileInputStream.close();
        }
    }

    /**
     * Resolves the entry against the base folder and compares canonical paths. For example, with
     * base ".../plugins", the entry "../x" resolves to ".../x", which does not start with
     * ".../plugins/", so an IOException is thrown. The trailing separator stops a sibling such as
     * ".../plugins2" from matching.
     */
    private File resolveEntry(File baseDir, String entryName) throws IOException {
        File file = new File(baseDir, entryName);
        String basePath = baseDir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath))
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        return file;
    }

    /**
     * Null streams are skipped and close errors are swallowed, so cleanup in finally cannot
     * replace the result or the exception already being handled.
     */
    private void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    private void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int byteCount = 0;
        while ((byteCount = input.read(buffer)) > 0) {
            output.write(buffer, 0, byteCount);
        }
    }


}
