/*
 * A car route section drawn in its own colour, parsed from JSON on top of CarInstruction. The
 * optional "cl" field holds a Base64-encoded colour text, and a non-empty "g" field is both the
 * icon type and the polyline passed to decodePolyline. getColor turns the colour into one with
 * alpha 0xA0 and falls back to the theme colour, createLineStyle always styles with that colour,
 * and flag modes 8 and 9 draw bike start and end markers.
 */
package org.zenvevex.neshan.routing.instruction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.utils.BitmapHelper;
import org.zenvevex.neshan.karaj.R;
import org.talsario.styles.LineStyle;

public class ColoredRouteSection extends CarInstruction {

    private String colorHex;
    private String iconType;

    public ColoredRouteSection(Context context, JSONObject jsonObject) throws JSONException {
        super(context, jsonObject);
    }

    @Override
    protected void parseFromJson(JSONObject jsonObject) throws JSONException {
        super.parseFromJson(jsonObject);

        // The decoded bytes become the colour string later passed to Color.parseColor.
        if (jsonObject.has("cl"))
            colorHex = new String(Base64.decode(jsonObject.getString("cl"), 0));

        // An empty "g" leaves iconType null, which makes getIconResId return the walking icon.
        if (jsonObject.has("g") && !jsonObject.getString("g").equals("")) {
            iconType = jsonObject.getString("g");

            decodePolyline(iconType);
        }
    }

    @Override
    public int getIconResId() {
        if (iconType == null || iconType.equals(""))
            return R.drawable.ic_directions_walk_white_24dp;
        else
            return super.getIconResId();
    }

    @Override
    public int getColor() {
        int color;
        try {

            if (colorHex == null)
                return context.getResources().getColor(R.color.theme_color);

            // Color.parseColor throws IllegalArgumentException for text it can't read; the catch
            // below then uses the theme colour.
            color = Color.parseColor(colorHex);

            // The top byte is replaced by 0xA0 whatever alpha the text had, e.g. "#3366FF" parses
            // to 0xFF3366FF and becomes 0xA03366FF.
            color = (color | 0xA0000000);
            color &= ~(0xff << 24);
            color |= 0xA0 << 24;

        } catch (Exception e) {
            e.printStackTrace();
            color = context.getResources().getColor(R.color.theme_color);
        }

        return color;
    }

    @Override
    public LineStyle createLineStyle(int color) {
        // The colour argument is ignored; the line is always styled with this section's getColor.
        return super.createLineStyle(getColor());
    }

    @Override
    protected Bitmap getFlagBitmap(int flagMode) {
        if (flagMode == 8)
            return BitmapHelper.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_marker_bike_start));
        else if (flagMode == 9)
            return BitmapHelper.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_marker_bike_end));
        return BitmapHelper.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_flag));
    }
}
