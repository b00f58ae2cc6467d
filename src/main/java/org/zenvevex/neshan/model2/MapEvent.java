/*
 * Holds one map event with its title, description, type, end time, geometry and style, all set
 * through plain setters. End time and geometry are kept as text and only turned into a Date and a
 * JTS Geometry when their getters run, so malformed text fails on read rather than on set. The
 * nested MapEventType gives each kind a display title and separate style strings for points, lines
 * and polygons. MapEventZoomLevel gives the zoom range in which an event is meant to show.
 */
package org.zenvevex.neshan.model2;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MapEvent {

    private String title;
    private String description;
    private MapEventType type;
    /**
     * Raw end time text; getEndDate parses it again on every call, so no parsed value is cached.
     */
    private String endDate;
    /**
     * Geometry as well-known text, read back by getShape.
     */
    private String shape;
    /**
     * Free-form style text, kept apart from the per-type styles of MapEventType.
     */
    private String style;
    private MapEventZoomLevel zoomLevel;


    public String getTitle() {
        return title;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public MapEventType getType() {
        return type;
    }

    public void setType(MapEventType type) {
        this.type = type;
    }

    /**
     * A new formatter is built on every call. The trailing 'Z' is matched as a literal, not as a
     * zone, so the time is read in UTC. Text not in that pattern throws
     * ParseException.
     */
    public Date getEndDate() throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.parse(this.endDate);
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public MapEventZoomLevel getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(MapEventZoomLevel zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public void setShape(String shape) {
        this.shape = shape;
    }

    /**
     * Builds a new WKTReader per call and parses the stored text, so each call returns a fresh
     * Geometry. Text that is not valid WKT throws the JTS ParseException, which is a different
     * class from the java.text.ParseException thrown by getEndDate.
     */
    public Geometry getShape() throws com.vividsolutions.jts.io.ParseException {
        return new WKTReader().read(this.shape);
    }


    /**
     * Each constant fixes a title and three style strings: one for points (icon file and size),
     * one for lines (colour, cap, width, opacity, dash pattern) and one for polygons (fill and
     * opacity).
     */
    public enum MapEventType {
        RoadOpening("افتتاح مسیر", "point-file: url('//assets/icons/event_construction.png'); point-size:12;", "line-fill:#EF6C00; line-cap:round; line-width:2; line-opacity:0.8; line-dasharray:4,2;", "polygon-fill:#EF6C00; polygon-opacity:0.3;"),
        ConstructionOperations("عملیات ساختمانی", "point-file: url('//assets/icons/event_construction.png'); point-size:12;", "line-fill:#EF6C00; line-cap:round; line-width:2; line-opacity:0.8; line-dasharray:4,2;", "polygon-fill:#EF6C00; polygon-opacity:0.3;"),
        RoadBuildingOperations("عملیات راه\u200cسازی", "point-file: url('//assets/icons/event_construction.png'); point-size:12;", "line-fill:#FB8C00; line-cap:round; line-width:2; line-opacity:0.8; line-dasharray:4,2;", "polygon-fill:#FB8C00; polygon-opacity:0.3;"),
        DrillingOperations("عملیات حفاری", "point-file: url('//assets/icons/event_construction.png'); point-size:12;", "line-fill:#FFA726; line-cap:round; line-width:2; line-opacity:0.8; line-dasharray:4,2;", "polygon-fill:#FFA726; polygon-opacity:0.3;"),
        WayBlocked("مسیر مسدود است", "point-file: url('//assets/icons/event_blocked.png'); point-size:12;", "line-fill:#666666; line-cap:round; line-width:2; line-dasharray:4,2;", "polygon-fill:#666666; polygon-opacity:0.3;"),
        Warning("هشدار", "point-file: url('//assets/icons/event_alert.png'); point-size:10;", "line-fill:#FF3D00; line-cap:round; line-width:2; line-opacity:0.6; line-dasharray:4,2;", "polygon-fill:#FF3D00; polygon-opacity:0.3;"),
        ReligiousBoards("مسیر هیئت\u200cهای مذهبی ", "point-file: url('//assets/icons/event_blocked.png'); point-size:10;", "line-fill:#263238; line-cap:round; line-width:2; line-dasharray:4,2;", "polygon-fill:#263238; polygon-opacity:0.3;"),
        Parade("مسیر راهپیمایی", "point-file: url('//assets/icons/event_blocked.png'); point-size:10;", "line-fill:#8E24AA; line-cap:round; line-width:2; line-dasharray:4,2;", "polygon-fill:#8E24AA; polygon-opacity:0.3;"),
        Accident("حادثه", "point-file: url('//assets/icons/event_alert.png'); point-size:10;", "line-fill:#F4511E; line-cap:round; line-width:2; line-opacity:0.6; line-dasharray:4,2;", "polygon-fill:#F4511E; polygon-opacity:0.3;"),
        /**
         * The four SpacialEvent constants have an empty title and differ only in icon file and
         * colour.
         */
        SpacialEventGreen("", "point-file: url('//assets/icons/event_spacial_green.png'); point-size:10;", "line-fill:#00FF00; line-cap:round; line-width:2; line-opacity:0.6; line-dasharray:4,2;", "polygon-fill:#00FF00; polygon-opacity:0.3;"),
        SpacialEventRed("", "point-file: url('//assets/icons/event_spacial_red.png'); point-size:10;", "line-fill:#FF003B; line-cap:round; line-width:2; line-opacity:0.6; line-dasharray:4,2;", "polygon-fill:#FF003B; polygon-opacity:0.3;"),
        SpacialEventPurple("", "point-file: url('//assets/icons/event_spacial_purple.png'); point-size:10;", "line-fill:#FF0090; line-cap:round; line-width:2; line-opacity:0.6; line-dasharray:4,2;", "polygon-fill:#FF0090; polygon-opacity:0.3;"),
        SpacialEventOrange("", "point-file: url('//assets/icons/event_spacial_orange.png'); point-size:10;", "line-fill:#FFB400; line-cap:round; line-width:2; line-opacity:0.6; line-dasharray:4,2;", "polygon-fill:#FFB400; polygon-opacity:0.3;"),
        /**
         * CustomType has every string empty, so each of its getters returns an empty string.
         */
        CustomType("", "", "", "");

        private String title;
        private String pointStyle;
        private String lineStyle;
        private String polygonStyle;

        /**
         * Values are fixed per constant; no code here reassigns these fields after construction.
         */
        MapEventType(String title, String pointStyle, String lineStyle, String polygonStyle) {
            this.title = title;
            this.pointStyle = pointStyle;
            this.lineStyle = lineStyle;
            this.polygonStyle = polygonStyle;
        }

        public String getTitle() {
            return title;
        }

        public String getPointStyle() {
            return pointStyle;
        }

        public String getLineStyle() {
            return lineStyle;
        }

        public String getPolygonStyle() {
            return polygonStyle;
        }
    }

    /**
     * Arguments are (minZoom, maxZoom): Level1 events show from zoom 11 up to 20, and Level2 needs
     * the float literal 12.5f.
     */
    public enum MapEventZoomLevel {
        /**
         * Level3 allows only zoom 16 to 20, the narrowest of the three ranges; every level shares
         * the same maximum of 20.
         */
        Level1(11, 20), Level2(12.5f, 20), Level3(16, 20);

        private float maxZoom;
        private float minZoom;

        /**
         * Parameters arrive as (minZoom, maxZoom) even though the fields are declared max first;
         * the assignments pair them by name, so declaration order does not matter.
         */
        MapEventZoomLevel(float minZoom, float maxZoom) {
            this.maxZoom = maxZoom;
            this.minZoom = minZoom;
        }

        public float getMaxZoom() {
            return maxZoom;
        }

        public float getMinZoom() {
            return minZoom;
        }
    }

}
