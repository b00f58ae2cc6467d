/*
 * List adapter for TextCount items in which each row shows the item's text and uses its count
 * field as the icon's drawable resource id. The font and a gray SRC_ATOP tint are applied only
 * when a row is first inflated. Recycled rows keep them, so only the text and image are reset on
 * each call.
 */
package org.zenvevex.neshan.adapter.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.model.TextCount;
import org.zenvevex.neshan.util.FontManager;

public class ImageSelectionAdapter extends ArrayAdapter<TextCount> {
    private Context context;

    public ImageSelectionAdapter(Context context) {
        super(context, 0);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.row_image_selection_popup, parent, false);

            FontManager.applyFontToViews(context, (ViewGroup) view);
            ((ImageView) view.findViewById(R.id.iconImageView)).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
        }

        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        ImageView iconImageView = (ImageView) view.findViewById(R.id.iconImageView);

        titleTextView.setText(getItem(position).text);
        // count is passed as a drawable resource id, so it must hold an R.drawable value rather
        // than a tally.
        iconImageView.setImageResource(getItem(position).count);

        return view;
    }
}
