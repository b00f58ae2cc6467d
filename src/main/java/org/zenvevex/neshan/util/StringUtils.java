package org.zenvevex.neshan.util;

import android.content.Context;
import android.text.Html;
import android.util.Patterns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import org.zenvevex.map.android.view.MapView;
import org.talsario.core.MapPos;

/**
 * Text helpers: emptiness checks, digests, preference keys, resource reading, number and
 * coordinate formatting, and the compound bus-line ids ("lineId" or "lineId_ref").
 */
public final class StringUtils {

    private static final String PERSIAN_DIGITS = "۰۱۲۳۴۵۶۷۸۹";
    private static final String ARABIC_DIGITS = "٠١٢٣٤٥٦٧٨٩";
    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    private StringUtils() {
    }

    public static boolean isNotEmpty(CharSequence text) {
        return text != null && text.length() > 0;
    }

    public static boolean isEmpty(String text) {
        return !isNotEmpty(text);
    }

    public static boolean hasText(String text) {
        return isNotEmpty(text);
    }

    public static boolean hasContent(String text) {
        return isNotEmpty(text);
    }

    public static boolean isValid(String text) {
        return isNotEmpty(text);
    }

    public static boolean isUrlAllowed(String url) {
        return isNotEmpty(url);
    }

    public static boolean isValidEmail(String email) {
        return isNotEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text. Every digest of this class (preference keys, map
     * versions, cache file names, signatures) is this one.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest)
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String md5(String text) {
        return hash(text);
    }

    public static String encode(String text) {
        return hash(text);
    }

    public static String toFileName(String text) {
        return hash(text);
    }

    public static String hashKey(String text) {
        return hash(text);
    }

    /**
     * Key of a map asset's stored version; the same key that MapLayers writes the version under.
     */
    public static String toMapKey(String mapName) {
        return hash(mapName);
    }

    /**
     * Preference key of a titled switch (right-menu items, routing options): the trimmed title
     * with each run of white space turned into one '_'.
     */
    public static String toKey(String title) {
        return title.trim().replaceAll("\\s+", "_");
    }

    public static String toPreferenceKey(String title) {
        return toKey(title);
    }

    public static String normalize(String title) {
        return toKey(title);
    }

    /**
     * The whole raw resource as UTF-8 text, or null if it cannot be read.
     */
    public static String readRawResource(Context context, int resId) {
        try {
            return readStream(context.getResources().openRawResource(resId));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String readRawString(Context context, int resId) {
        return readRawResource(context, resId);
    }

    /**
     * The whole asset as UTF-8 text, or null if it does not exist.
     */
    public static String readAsset(Context context, String fileName) {
        try {
            return readStream(context.getAssets().open(fileName));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String readStream(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1)
                out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            is.close();
        }
    }

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        return sb.toString();
    }

    /**
     * Stored notification text may carry simple HTML markup.
     */
    public static CharSequence format(String text) {
        if (text == null)
            return "";
        return Html.fromHtml(text);
    }

    /**
     * Metres below one kilometre, else kilometres with one decimal.
     */
    public static String formatDistance(double metres) {
        if (metres < 1000)
            return toPersianDigits(String.format(Locale.US, "%d متر", Math.round(metres)));
        return toPersianDigits(String.format(Locale.US, "%.1f کیلومتر", metres / 1000));
    }

    /**
     * Like formatDistance, followed by a space so that a unit suffix can be appended.
     */
    public static String formatLength(double metres) {
        return formatDistance(metres) + " ";
    }

    public static String formatDuration(long seconds) {
        long minutes = (seconds + 59) / 60;
        long hours = minutes / 60;
        minutes %= 60;
        String text;
        if (hours == 0)
            text = String.format(Locale.US, "%d دقیقه", minutes);
        else if (minutes == 0)
            text = String.format(Locale.US, "%d ساعت", hours);
        else
            text = String.format(Locale.US, "%d ساعت و %d دقیقه", hours, minutes);
        return toPersianDigits(text);
    }

    /**
     * "lat, lng" in degrees, six decimals, of a position in the map's projection.
     */
    public static String formatCoordinates(MapPos pos) {
        MapPos wgs = MapView.projection.toWgs84(pos);
        return String.format(Locale.US, "%.6f, %.6f", wgs.getY(), wgs.getX());
    }

    public static String formatPosition(MapPos pos) {
        return formatCoordinates(pos);
    }

    /**
     * Clipboard text: digits as ASCII so that other apps can parse it.
     */
    public static String toCopyText(String text) {
        return normalizeDigits(text).trim();
    }

    public static String toPersianDigits(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray())
            sb.append(c >= '0' && c <= '9' ? PERSIAN_DIGITS.charAt(c - '0') : c);
        return sb.toString();
    }

    /**
     * Persian and Arabic-Indic digits to ASCII.
     */
    public static String normalizeDigits(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            int d = PERSIAN_DIGITS.indexOf(c);
            if (d < 0)
                d = ARABIC_DIGITS.indexOf(c);
            sb.append(d >= 0 ? (char) ('0' + d) : c);
        }
        return sb.toString();
    }

    /**
     * The numeric line id at the start of a compound id ("12" or "12_ref").
     */
    public static int extractId(String compoundId) {
        int end = 0;
        while (end < compoundId.length() && Character.isDigit(compoundId.charAt(end)))
            end++;
        return Integer.parseInt(compoundId.substring(0, end));
    }

    /**
     * The part after the '_' of a compound id, or the whole id when it has none.
     */
    public static String extractRef(String compoundId) {
        int sep = compoundId.indexOf('_');
        return sep < 0 ? compoundId : compoundId.substring(sep + 1);
    }

    public static int getLayerId(String compoundId) {
        return extractId(compoundId);
    }

    public static int parseLineId(String compoundId) {
        return extractId(compoundId);
    }

    public static String getLayerName(String compoundId) {
        return extractRef(compoundId);
    }

    public static String parseLayerId(String compoundId) {
        return extractRef(compoundId);
    }
}
