package org.zenvevex.neshan.tools;

import com.google.openlocationcode.OpenLocationCode;

/**
 * Open Location Code of the app's short links. A link carries 7 characters that stand for the eight
 * code digits after a city prefix (the most 7 base-36 characters hold; a 4-digit prefix gives a code
 * of about one metre, so a shared place is found again within GeoParser's 5 units): the eight digits
 * read as a base-20 number written in base 36. encodeSuffix and decodeSuffix are the two ends of
 * that scheme.
 */
public class OlcCodec {

    private static final String OLC_DIGITS = "23456789CFGHJMPQRVWX";
    private static final int SUFFIX_DIGITS = 8;
    private static final int LINK_CHARS = 7;

    /**
     * The centre of a decoded code.
     */
    public static class CodeArea {
        private final double latitude;
        private final double longitude;

        CodeArea(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    public static CodeArea decode(String olcCode) {
        OpenLocationCode.CodeArea area = new OpenLocationCode(olcCode).decode();
        return new CodeArea(area.getCenterLatitude(), area.getCenterLongitude());
    }

    /**
     * The first prefixLength + 8 code digits of a point in degrees. prefixLength must be 2 or 4.
     */
    public static String codeAfterPrefix(double latitude, double longitude, int prefixLength) {
        String code = OpenLocationCode.encode(latitude, longitude, prefixLength + SUFFIX_DIGITS).replace("+", "");
        return code.substring(0, prefixLength + SUFFIX_DIGITS);
    }

    /**
     * Eight code digits as the 7 link characters.
     */
    public static String encodeSuffix(String codeDigits) {
        long value = 0;
        for (char c : codeDigits.toUpperCase().toCharArray())
            value = value * OLC_DIGITS.length() + OLC_DIGITS.indexOf(c);
        StringBuilder sb = new StringBuilder(Long.toString(value, 36));
        while (sb.length() < LINK_CHARS)
            sb.insert(0, '0');
        return sb.toString();
    }

    /**
     * The 7 link characters as the eight code digits they stand for.
     */
    public static String decodeSuffix(String linkChars) {
        long value = Long.parseLong(linkChars.toLowerCase(), 36);
        char[] digits = new char[SUFFIX_DIGITS];
        for (int i = SUFFIX_DIGITS - 1; i >= 0; i--) {
            digits[i] = OLC_DIGITS.charAt((int) (value % OLC_DIGITS.length()));
            value /= OLC_DIGITS.length();
        }
        return new String(digits);
    }
}
