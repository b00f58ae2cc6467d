/* Stand-in for the map renderer (native map SDK): its log, written to android.util.Log. */
package org.talsario.utils;

public class Log {
    private static String tag = "talsario";
    private static boolean showDebug = true;
    private static boolean showInfo = true;
    private static boolean showWarn = true;
    private static boolean showError = true;

    public static void setTag(String tag) {
        Log.tag = tag;
    }

    public static void setShowDebug(boolean show) {
        showDebug = show;
    }

    public static void setShowInfo(boolean show) {
        showInfo = show;
    }

    public static void setShowWarn(boolean show) {
        showWarn = show;
    }

    public static void setShowError(boolean show) {
        showError = show;
    }

    public static void error(String text) {
        if (showError) {
            android.util.Log.e(tag, text);
        }
    }
}
