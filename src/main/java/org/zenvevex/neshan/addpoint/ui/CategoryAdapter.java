/*
 * Fills the category spinner of the add-point form with text rows, drawing the open list and the
 * closed selection with the same row view. Each row shows the text of a CategoryItem in a font
 * loaded once from the assets when the adapter is built.
 */
package org.zenvevex.neshan.addpoint.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.neshan.karaj.R;

/**
 * Adapter for category spinner in add point form
 */
public class CategoryAdapter extends ArrayAdapter<CategoryAdapter.CategoryItem> {

    private final Typeface typeface;

    /**
     * Adapter Constructor
     *
     * @param context of activity
     */
    public CategoryAdapter(Context context) {

        // Passes 0 as the layout resource because getView inflates row_add_point_category itself.
        super(context, 0);

        // Loads the font once per adapter, using the asset path stored in the font_path string
        // resource.
        typeface = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_path));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // Draws the dropdown rows with the same layout and font as the closed spinner.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Sets the font only when a row is first inflated. A recycled row already has it, so only
        // the text is updated.
        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_add_point_category, parent, false);
            TextView textView = convertView.findViewById(R.id.simple_list_item_text);
            textView.setTypeface(typeface);
        }
        TextView textView = convertView.findViewById(R.id.simple_list_item_text);
        textView.setText(getItem(position).text);

        return convertView;
    }

    /**
     * Wrapper class for items of this adapter
     */
    public static class CategoryItem {

        public final String text;
        public final int order;
        /**
         * Starts as an empty list and is never null. This adapter only shows the text field.
         */
        public final List<CategoryItem> children = new ArrayList<>();

        /**
         * Category Item Constructor
         *
         * @param text  item title
         * @param order category order
         */
        public CategoryItem(String text, int order) {

            this.text = text;
            this.order = order;
        }
    }
}
