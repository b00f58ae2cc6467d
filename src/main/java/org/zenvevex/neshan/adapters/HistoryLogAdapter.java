/*
 * Renders history log rows in a list, each showing either a badge image loaded from a URL or a
 * signed score with a colored sign image, plus a description and a time. The custom font is loaded
 * once in the constructor. It is applied to the three text views only when a row is first
 * inflated, and recycled rows keep it. getView sets the visibility of both the badge and score
 * layouts on every bind, because a recycled row may come from an item of the other kind.
 */
package org.zenvevex.neshan.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.tools.net.ImageLoaders;

public class HistoryLogAdapter extends ArrayAdapter<HistoryLogAdapter.HistoryLogItem> {

    /**
     * Shared by every inflated row; created from the font asset whose path is held in the
     * font_path string resource.
     */
    private final Typeface typeface;

    public HistoryLogAdapter(Context context) {
        super(context, 0);
        typeface = Typeface.createFromAsset(getContext().getAssets(), getContext().getResources().getString(R.string.font_path));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only fresh rows are inflated and given the font; the view lookups below run for both
        // fresh and recycled rows.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_history_log, null);
            TextView scoreTextView = (TextView) convertView.findViewById(R.id.scoreTextView);
            TextView descriptionTextView = (TextView) convertView.findViewById(R.id.descriptionTextView);
            TextView timeTextView = (TextView) convertView.findViewById(R.id.timeTextView2);
            scoreTextView.setTypeface(typeface);
            descriptionTextView.setTypeface(typeface);
            timeTextView.setTypeface(typeface);
        }

        ImageView circleImageView = (ImageView) convertView.findViewById(R.id.circleImageView);
        ImageView badgeImageView = (ImageView) convertView.findViewById(R.id.badgeImageView);
        TextView scoreTextView = (TextView) convertView.findViewById(R.id.scoreTextView);
        TextView descriptionTextView = (TextView) convertView.findViewById(R.id.descriptionTextView);
        TextView timeTextView = (TextView) convertView.findViewById(R.id.timeTextView2);
        RelativeLayout badgeLayout = (RelativeLayout) convertView.findViewById(R.id.badgeLayout);
        RelativeLayout scoreLayout = (RelativeLayout) convertView.findViewById(R.id.scoreLayout);

        // A non-empty badge URL selects badge mode. The score layout is made INVISIBLE rather than
        // GONE, so it still keeps its space in the row.
        if (getItem(position).getBadgeUrl().length() > 0) {
            scoreLayout.setVisibility(View.INVISIBLE);
            badgeLayout.setVisibility(View.VISIBLE);
            // The disk-cache loader fetches the badge image straight into badgeImageView.
            ImageLoaders.getDiskCache(getContext()).load(getItem(position).getBadgeUrl()).into(badgeImageView);
        } else {
            badgeLayout.setVisibility(View.INVISIBLE);
            scoreLayout.setVisibility(View.VISIBLE);
            String scoreText = getItem(position).getScore();
            // A null or empty score clears the sign image and is passed to setText as-is.
            if (scoreText != null && !scoreText.equals("")) {
                // The sign is read from the first character. "-3" is shown unchanged with the
                // negative image and color, while "3" becomes "+3" with the positive image and
                // color.
                if (scoreText.charAt(0) == '-') {
                    circleImageView.setImageResource(R.drawable.history_log_negative);
                    scoreTextView.setTextColor(getContext().getResources().getColor(R.color.negative_color));
                } else {
                    scoreText = "+" + scoreText;
                    circleImageView.setImageResource(R.drawable.history_log_positive);
                    scoreTextView.setTextColor(getContext().getResources().getColor(R.color.positive_color));
                }
            } else {
                circleImageView.setImageDrawable(null);
            }
            scoreTextView.setText(scoreText);
        }

        // Description and time are filled in for both badge rows and score rows.
        descriptionTextView.setText(getItem(position).getDescription());
        timeTextView.setText(getItem(position).getTime());
        return convertView;
    }

    /**
     * Immutable row data. The score is kept as text so that its sign can be read from its first
     * character.
     */
    public static class HistoryLogItem {
        private final String badgeUrl;
        private final String description;
        private final String time;
        private final String score;

        public HistoryLogItem(String badgeUrl, String description, String time, String score) {
            this.badgeUrl = badgeUrl;
            this.description = description;
            this.time = time;
            this.score = score;
        }

        public String getBadgeUrl() {
            return badgeUrl;
        }

        public String getDescription() {
            return description;
        }

        public String getTime() {
            return time;
        }

        public String getScore() {
            return score;
        }
    }
}
