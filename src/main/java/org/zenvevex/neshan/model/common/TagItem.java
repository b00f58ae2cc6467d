/*
 * Holds a label's text, colour resource id and optional action, which BusLine passes as null.
 */
package org.zenvevex.neshan.model.common;

public class TagItem {
    public String title;
    public int colorRes;
    public Runnable action;

    public TagItem() {
    }

    public TagItem(String t, int color, Runnable a) {
        this.title = t;
        this.colorRes = color;
        this.action = a;
    }
}
