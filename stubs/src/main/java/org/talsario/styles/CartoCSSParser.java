/*
 * Stand-in for the map renderer (native map SDK): a small subset of its CartoCSS parser, enough for the
 * declarations the app writes: "<kind>-fill" or "<kind>-color" (#RRGGBB), "<kind>-opacity", "line-width",
 * "point-size" and "point-file: url('//assets/...')". Other declarations are ignored.
 */
package org.talsario.styles;

import java.util.HashMap;
import java.util.Map;

import org.talsario.graphics.Bitmap;
import org.talsario.graphics.Color;
import org.talsario.utils.BitmapUtils;

public class CartoCSSParser {

    public static LineStyleBuilder createLineStyleBuilder(String css) {
        Map<String, String> d = parse(css);
        LineStyleBuilder builder = new LineStyleBuilder();
        builder.setColor(color(d, "line"));
        if (d.containsKey("line-width")) {
            builder.setWidth(Float.parseFloat(d.get("line-width")));
        }
        return builder;
    }

    public static PolygonStyleBuilder createPolygonStyleBuilder(String css) {
        PolygonStyleBuilder builder = new PolygonStyleBuilder();
        builder.setColor(color(parse(css), "polygon"));
        return builder;
    }

    public static PointStyleBuilder createPointStyleBuilder(String css) {
        Map<String, String> d = parse(css);
        PointStyleBuilder builder = new PointStyleBuilder();
        builder.setColor(color(d, "point"));
        if (d.containsKey("point-size")) {
            builder.setSize(Float.parseFloat(d.get("point-size")));
        }
        String file = d.get("point-file");
        if (file != null) {
            file = file.replaceAll("^url\\(\\s*['\"]?|['\"]?\\s*\\)$", "").replaceFirst("^//assets/", "");
            Bitmap bitmap = BitmapUtils.loadBitmapFromAssets(file);
            if (bitmap != null) {
                builder.setBitmap(bitmap);
            }
        }
        return builder;
    }

    private static Map<String, String> parse(String css) {
        Map<String, String> declarations = new HashMap<>();
        for (String declaration : css.split(";")) {
            int colon = declaration.indexOf(':');
            if (colon > 0) {
                declarations.put(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim());
            }
        }
        return declarations;
    }

    /** "#RRGGBB" of kind-fill or kind-color, alpha from kind-opacity; opaque black when absent. */
    private static Color color(Map<String, String> d, String kind) {
        // CartoCSS accepts colours such as "#f00" or "red", but this parser reads only "#RRGGBB"
        // and turns anything else into 0, which is black. For example, "point-fill: red;
        // point-opacity: 0.5" gives alpha round(127.5) = 128, so the colour is 0x80000000.
        String rgb = d.containsKey(kind + "-fill") ? d.get(kind + "-fill") : d.get(kind + "-color");
        int color = rgb != null && rgb.matches("#[0-9a-fA-F]{6}") ? Integer.parseInt(rgb.substring(1), 16) : 0;
        float opacity = d.containsKey(kind + "-opacity") ? Float.parseFloat(d.get(kind + "-opacity")) : 1f;
        return new Color((Math.round(opacity * 255) << 24) | color);
    }
}
