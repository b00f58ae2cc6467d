/*
 * Non-clickable list adapter for what's-new entries that picks a header, separator or child row
 * layout from each item's type. Non-separator rows show the HTML description in the asset font,
 * plus an icon chosen by type. The header's existing drawable is tinted with the theme color,
 * while Optimization, BugFix and NewFeature swap in fixed drawables. A new view is inflated on
 * every call because the layout depends on the row's type.
 */
package org.zenvevex.neshan.adapter.popup;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.model.gson.WhatsNewSubItem;
import org.zenvevex.neshan.model.gson.WhatsNewType;

public class WhatsNewAdapter extends ArrayAdapter<WhatsNewSubItem> {
    private Typeface typeface;

    public WhatsNewAdapter(Context context, List<WhatsNewSubItem> items) {
        super(context, 0);
        addAll(items);
        typeface = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_path));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Every type other than Main and Separator falls through to the child layout.
        if (getItem(position).type == WhatsNewType.Main) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_whats_new_header, parent, false);
        } else if (getItem(position).type == WhatsNewType.Separator) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_whats_new_separator, parent, false);
        } else {
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_whats_new_child, parent, false);
        }

        if ((getItem(position).type != WhatsNewType.Separator)) {
            TextView tv = (TextView) view.findViewById(R.id.tv);
            ImageView iv = (ImageView) view.findViewById(R.id.iv);
            tv.setTypeface(typeface);
            tv.setText(Html.fromHtml(getItem(position).desc));

            switch (getItem(position).type) {
                case Main:
                    // mutate gives this view its own drawable state, so the tint does not spread
                    // to other users of the same drawable.
                    iv.getDrawable().mutate().setColorFilter(getContext().getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                    break;
                case Optimization:
                    iv.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_settings_black_18dp));
                    break;
                case BugFix:
                    iv.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_bug_report_black_18dp));
                    break;
                case NewFeature:
                    iv.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_star_yellow_700_18dp));
                    break;
            }
        }
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disables every row, so none reacts to clicks or selection.
        return false;
    }
}
