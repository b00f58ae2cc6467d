package org.zenvevex.neshan.util;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    /**
     * Returns false for null, for directories and when the delete fails. It never removes a
     * directory.
     */
    public static boolean deleteFile(File file) {
        if (file != null && file.isFile() && file.delete())
            return true;
        return false;
    }


    /**
     * Clears the cache - deletes the cached files, keeping entries named "plugins"
     *
     * @param context Context whose cache directory is cleared
     */
    public static void clearCache(Context context) {
        try {
            // The boolean result is ignored and any exception is printed and swallowed, so a
            // partial clear goes unnoticed.
            deleteRecursively(context.getCacheDir());
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Deletes a file or a directory (all its contents recursively), skipping entries named "plugins"
     *
     * @param file The file / directory to be deleted
     * @return True if successful
     */
    private static boolean deleteRecursively(File file) {
        if (file != null && file.isDirectory()) {
            for (String fileName : file.list()) {
                // An entry named "plugins" in any letter case is skipped at every depth. The first
                // child that fails to delete stops the walk and returns false, leaving later
                // siblings in place.
                if (!fileName.equalsIgnoreCase("plugins") && !deleteRecursively(new File(file, fileName))) {
                    return false;
                }
            }
            // When a "plugins" entry was kept, this directory is not empty, so the delete fails
            // and the result is false.
            return file.delete();
        } else if(file != null && file.isFile() && file.delete())
            return true;
        return false;
    }

    /**
     * Copies a file
     *
     * @param src The source file
     * @param dst The destination file
     * @throws IOException IO exception
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = in.read(buffer)) > 0)
            out.write(buffer, 0, length);
        in.close();
        out.flush();
        out.close();
    }

    /**
     * Recursively creates the whole directory tree and copies the files and folders in where possible
     *
     * @param src The source file or directory
     * @param dst The destination file or directory
     * @throws IOException IO exception
     */
    public static void copyRecursively(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            if (!dst.exists())
                dst.mkdirs();
            String[] children = src.list();
            // Child paths are joined with "/" and mirror the source names under dst.
            for (String child : children)
                copyRecursively(new File(src.getPath() + "/" + child), new File(dst.getPath() + "/" + child));
        } else
            copyFile(src, dst);
    }

    /**
     * Reads and converts contents of the cache file into string
     *
     * @param context  Context
     * @param fileName Name of the file
     * @return Contents of the file as string
     */
    public static String readCacheFile(Context context, String fileName) {
        FileInputStream stream = null;
        try {
            // Returns an empty string, never null, when the file is missing or reading fails.
            String data = "";
            File file = new File(context.getCacheDir(), fileName);
            if (!file.exists())
                return data;
            try {
                stream = new FileInputStream(file);
                int size = stream.available();
                byte[] buffer = new byte[size];
                stream.read(buffer);
                stream.close();
                data = new String(buffer, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return data;
        }finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e){

            }
        }
    }

    /**
     * Checks if md5 matches md5 of file
     */
    public static boolean verifyMd5(String md5, File file) {
        // An empty md5, a null file or a digest that could not be computed all give false; the hex
        // comparison ignores letter case.
        if (!StringUtils.isNotEmpty(md5) || file == null)
            return false;
        String md5Text = computeMd5(file);
        if (!StringUtils.isNotEmpty(md5Text))
            return false;
        return md5Text.equalsIgnoreCase(md5);
    }

    /**
     * Computes MD5 of file
     */
    public static String computeMd5 (File file) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Returns null when MD5 is unavailable or the file cannot be opened; a read error
            // instead throws RuntimeException.
            return null;
        }
        InputStream is;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = is.read(buffer)) > 0)
                md.update(buffer,0, read);
            byte[] md5Bytes = md.digest();
            // Signum 1 keeps the value positive, so the hex text never carries a minus sign.
            BigInteger bi = new BigInteger(1, md5Bytes);
            String output = bi.toString(16);
            // BigInteger drops leading zero bytes, so the hex text is left-padded to 32 digits; a
            // digest starting with byte 0x0a prints as 31 digits and gets one leading '0'.
            output = String.format("%32s", output).replace(' ', '0');
            return output;
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static byte[] readFileBytes(File file) {
        // The buffer is sized from the file length cast to int. An IOException gives null instead
        // of a partial array.
        byte bytes[] = new byte[(int) file.length()];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bytes;
    }

    public static String encodeFileBase64(File file) {
        byte []bytes = readFileBytes(file);
        // DEFAULT flags insert line breaks into the encoded text. A file that can't be read gives
        // the empty text the senders use for no media.
        return bytes == null ? "" : Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public static void unzipAsset(Context context, String srcPath, String destPath) throws IOException {
        InputStream assetInputStream = context.getAssets().open(srcPath);
        ZipInputStream zipIs = new ZipInputStream(assetInputStream);
        File destDir = new File(destPath);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        ZipEntry ze;
        int size;
        while((ze = zipIs.getNextEntry()) != null) {
            if (ze.isDirectory()) {
                // A directory entry first wipes whatever already exists at that path. Files whose
                // names start with "OneSignal" survive.
                deleteContents(new File(destPath + "/" + ze.getName()));
                new File(destPath + "/" + ze.getName()).mkdirs();
            } else {
                File file = new File(destPath + "/" + ze.getName());
                // An existing file is removed and then rewritten from the entry's bytes.
                if (file.exists()) {
                    file.delete();
                }
                FileOutputStream fout = new FileOutputStream(destPath + "/" + ze.getName());
                byte[] buffer = new byte[10 * 1024];
                while ((size = zipIs.read(buffer)) > 0) {
                    fout.write(buffer, 0, size);
                }
                fout.flush();
                fout.close();
            }
        }
        zipIs.close();
        assetInputStream.close();
    }

    private static void deleteContents(File path) {
        try {
            if (path.exists()) {
                File files[] = path.listFiles();
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteContents(file);
                        file.delete();
                    } else {
                        // Kept "OneSignal" files leave their directory non-empty, so the delete of
                        // that directory has no effect.
                        if (!file.getName().startsWith("OneSignal")) {
                            file.delete();
                        }
                    }
                }
                path.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
