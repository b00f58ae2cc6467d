/*
 * Shows leaderboard rows in a list, one LeaderBoardRow per item. Each row shows a name, a score,
 * an index label, an optional detail line and a profile picture. The first three list positions
 * get gold, silver and bronze backgrounds, and the rest get the theme colour. New rows get the
 * asset font once, and every call to getView rebinds all fields, because the view may be a
 * recycled row.
 */
package org.zenvevex.neshan.leaderboard.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.zenvevex.neshan.karaj.R;

public class LeaderBoardAdapter extends ArrayAdapter<LeaderBoardAdapter.LeaderBoardRow> {

    /**
     * Loaded from the assets once, in the constructor, and shared by every row this adapter
     * inflates.
     */
    private final Typeface typeface;

    public LeaderBoardAdapter(Context context) {

        super(context, 0);
        typeface = Typeface.createFromAsset(
                context.getAssets(),
                context.getResources().getString(R.string.font_path)
        );
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Fonts are applied only to newly inflated rows. A recycled row keeps the font it already
        // has.
        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_leaderboard, null);
            TextView nameView = convertView.findViewById(R.id.nameTextView);
            TextView scoreView = convertView.findViewById(R.id.numberTextView);
            TextView detailView = convertView.findViewById(R.id.detailTextView);
            TextView indexView = convertView.findViewById(R.id.indexTextView);
            ImageView profileImageView = convertView.findViewById(R.id.profileImageView);

            nameView.setTypeface(typeface);
            scoreView.setTypeface(typeface);
            detailView.setTypeface(typeface);
            indexView.setTypeface(typeface);
        }
        FrameLayout frameLayout = convertView.findViewById(R.id.colorFrameLayout);
        TextView nameView = convertView.findViewById(R.id.nameTextView);
        TextView scoreView = convertView.findViewById(R.id.numberTextView);
        TextView detailView = convertView.findViewById(R.id.detailTextView);
        TextView indexView = convertView.findViewById(R.id.indexTextView);
        ImageView profileImageView = convertView.findViewById(R.id.profileImageView);

        // The colour depends on list position, not on the rank field. Position 0 gets gold and
        // position 3 or later gets the theme colour, which also resets a recycled top-three row.
        switch (position) {

            case 0:
                frameLayout.setBackgroundResource(R.color.gold_color);
                break;
            case 1:
                frameLayout.setBackgroundResource(R.color.silver_color);
                break;
            case 2:
                frameLayout.setBackgroundResource(R.color.bronze_color);
                break;
            default:
                frameLayout.setBackgroundResource(R.color.theme_color);
        }

        // Shows the ic_avatar drawable while the image loads and also when loading fails.
        org.zenvevex.neshan.tools.net.ImageLoaders.getMemoryCache(getContext())
                .load(getItem(position).imageUrl)
                .placeholder(R.drawable.ic_avatar)
                .error(R.drawable.ic_avatar)
                .into(profileImageView);

        nameView.setText(getItem(position).name);

        // Score is a String, so setText shows it as text and does not look it up as a resource id.
        scoreView.setText(getItem(position).score);

        String detail = getItem(position).detail;

        // Hides the detail line when it is null or only whitespace, for example "  ".
        if (detail == null || detail.trim().equals("")) {

            detailView.setVisibility(View.GONE);
        } else {

            // Sets VISIBLE again explicitly, because a recycled row may have been hidden by an
            // earlier blank detail.
            detailView.setVisibility(View.VISIBLE);
            detailView.setText(detail);
        }

        // The index label comes from the row data as given and is not computed from the position.
        indexView.setText(getItem(position).index);

        return convertView;
    }

    public static class LeaderBoardRow {

        /**
         * Stored with the row but not read by getView.
         */
        public final int rank;
        public final String score;
        public final String name;
        public final String index;
        public final String detail;
        public final String imageUrl;

        /**
         * The arguments go in this order: rank, score, name, index, detail, image URL.
         */
        public LeaderBoardRow(int r, String s, String n, String i, String de, String iu) {

            rank = r;
            score = s;
            name = n;
            index = i;
            detail = de;
            imageUrl = iu;
        }
    }
}
