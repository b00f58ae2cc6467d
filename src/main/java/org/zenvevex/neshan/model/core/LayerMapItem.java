/*
 * Describes one map source inside a layer: its kind, where its data comes from, its zoom limits
 * and the named styles it offers, which getStyle looks up.
 */
package org.zenvevex.neshan.model.core;

import java.util.List;

public class LayerMapItem {
    public LayerMapItemType type;
    public String key;
    public String fileName;
    public String styleName;
    public String url;
    public String database;
    public int minZoom;
    public int maxZoom;
    public int overZoom;
    public List<MapItemStyle> style;

    @Override
    public String toString() {
        return "LayerMapBase{" +
                "type=" + type +
                ", key='" + key + '\'' +
                ", fileName='" + fileName + '\'' +
                ", styleName='" + styleName + '\'' +
                ", url='" + url + '\'' +
                ", database='" + database + '\'' +
                ", minZoom=" + minZoom +
                ", maxZoom=" + maxZoom +
                ", overZoom=" + overZoom +
                ", style=" + style +
                '}';
    }

    /**
     * Scans the styles in order and returns the first whose name equals the argument; a null or
     * empty list, or no match, gives null.
     */
    public MapItemStyle getStyle(String name) {
        if (style != null && style.size() > 0) {
            for (MapItemStyle i : style) {
                if (i.name.equals(name)) {
                    return i;
                }
            }
        }
        return null;
    }

}
