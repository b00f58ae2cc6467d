/*
 * Holds one toolbar entry: its title, icon resource id and action callback.
 */
package org.zenvevex.neshan.model.common;

public class ToolbarItem {
    public String title;
    public int icon;
    public Runnable action;

    public ToolbarItem(String title, int icon, Runnable action) {
        this.title = title;
        this.icon = icon;
        this.action = action;
    }
}
