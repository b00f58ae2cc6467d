/*
 * Builds a bus line from one spatial database row and turns its boolean service flags and
 * free-text tag into coloured TagItem labels. Core columns are read first, then the optional flag
 * columns, and only then are tags derived, so the tags match the flags that were actually read;
 * stations starts empty.
 */
package org.zenvevex.neshan.model.common;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.neshan.util.StringUtils;
import org.zenvevex.neshan.karaj.R;

public class BusLine {
    public String lineNumber;
    public String title;
    public Geometry geometry;
    public String tag;
    public boolean specialDays;
    public boolean overnight;
    public boolean minibus;
    public boolean van;
    public boolean brt;
    public boolean rotary;
    public boolean fast;
    public List<TagItem> tags = new ArrayList<>();
    public List<BusStation> stations = new ArrayList<>();
    public long id;

    public BusLine() {
    }

    public BusLine(SpatialResultSet row) throws SQLException {
        this();
        this.id = row.getLong("id");
        // LINE_NUMBER must not be null here; a numeric-looking value such as "12.0" is stored as
        // "12".
        this.lineNumber = row.getString("LINE_NUMBER").replace(".0", "");
        this.title = row.getString("TITLE");
        this.geometry = row.getGeometry("GEOMETRY");
        // Reads stop at the first failing column, so later columns keep their defaults: if VAN
        // fails, van and minibus stay false and tag stays null.
        try {
            this.overnight = row.getBoolean("OVERNIGHT");
            this.rotary = row.getBoolean("ROTARY");
            this.specialDays = row.getBoolean("SPECIAL_DAYS");
            this.fast = row.getBoolean("FAST");
            this.brt = row.getBoolean("BRT");
            this.van = row.getBoolean("VAN");
            this.minibus = row.getBoolean("MINIBUS");
            this.tag = row.getString("TAG");
        } catch (Exception e) {
            // failures while reading the flag and tag columns are ignored
        }

        addTags();
    }

    /**
     * Appends one label per set flag in a fixed order, e.g. overnight before BRT; the free-text
     * tag comes last.
     */
    private void addTags() {
        if (overnight)
            tags.add(new TagItem("شب‌کار", R.color.busOvernightTagColor, null));
        if (rotary)
            tags.add(new TagItem("گردشی", R.color.busRotaryTagColor, null));
        if (specialDays)
            tags.add(new TagItem("ویژه", R.color.busSpecialTagColor, null));
        if (fast)
            tags.add(new TagItem("تندرو", R.color.busFastTagColor, null));
        if (brt)
            tags.add(new TagItem("بی‌آر‌تی", R.color.busBRTTagColor, null));
        if (van)
            tags.add(new TagItem("ون", R.color.busVANTagColor, null));
        if (minibus)
            tags.add(new TagItem("مینی‌بوس", R.color.busMinibusTagColor, null));
        if (StringUtils.isNotEmpty(tag))
            tags.add(new TagItem(tag, R.color.busFreeTagColor, null));
    }
}
