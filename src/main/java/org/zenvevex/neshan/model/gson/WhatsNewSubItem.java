package org.zenvevex.neshan.model.gson;

/**
 * One row of the what's-new list; desc is HTML.
 */
public class WhatsNewSubItem {

    public WhatsNewType type;
    public String desc;

    public WhatsNewSubItem() {
    }

    public WhatsNewSubItem(WhatsNewType type, String desc) {
        this.type = type;
        this.desc = desc;
    }
}
