/*
 * Holds the title, subtitle, icon resource id and action callback for one bottom sheet entry.
 */
package org.zenvevex.neshan.model.common;

public class BottomSheetItem {
    public String title;
    public String subtitle;
    public int icon;
    public Runnable action;

    public BottomSheetItem(String t, String s, int i, Runnable a) {
        title = t;
        subtitle = s;
        icon = i;
        action = a;
    }
}
