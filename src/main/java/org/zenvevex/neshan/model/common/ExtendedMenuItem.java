/*
 * Holds a menu entry's title, icon, checked state, action callback, ordering value and an
 * arbitrary tag object; the constructor copies each argument unchanged.
 */
package org.zenvevex.neshan.model.common;

public class ExtendedMenuItem {
    public Object tag;
    public String title;
    public int icon;
    public boolean checked;
    public Runnable action;
    public int order;

    public ExtendedMenuItem(String title, int icon, boolean checked, Runnable action, int order, Object tag) {
        this.title = title;
        this.icon = icon;
        this.action = action;
        this.order = order;
        this.tag = tag;
        this.checked = checked;
    }
}
