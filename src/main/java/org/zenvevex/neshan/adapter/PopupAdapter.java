/*
 * List adapter showing each IdMessage's text in a row layout with a font loaded from assets, and
 * reporting the message's own id as the item id. The typeface is created once in the constructor
 * and applied only when a row is inflated, because recycled rows keep it.
 */
package org.zenvevex.neshan.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.model.IdMessage;

public class PopupAdapter extends ArrayAdapter<IdMessage> {

    private final Typeface typeface;

    public PopupAdapter(Context context) {
        super(context, 0);
        typeface = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_path));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_popup, parent, false);
            ((TextView) view.findViewById(R.id.tv)).setTypeface(typeface);
        }

        ((TextView) view.findViewById(R.id.tv)).setText(getItem(position).getMessage());

        return view;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

}
