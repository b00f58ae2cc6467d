package org.zenvevex.neshan.search.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.util.ViewAnimator;
import org.zenvevex.neshan.handler.IntentLauncher;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.MapIcons;
import org.zenvevex.neshan.map.markers.PoiItem;

/**
 * Adapter for search result recycler view
 */
public class SearchResultAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final ArrayList<PoiItem> items;

    /**
     * Adapter constructor
     *
     * @param context instance of context
     * @param items   list of places which is listed in recycler view
     */
    public SearchResultAdapter(Context context, ArrayList<PoiItem> items) {

        this.context = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return this.createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        this.bindHolder((ResultViewHolder) holder, position);
    }

    /**
     * This method create a view holder and binds it with a view created with id row Search by distance
     *
     * @param parent   the parent of a view creating in this method
     * @param viewType type of view passed by recycler view
     * @return a wrapper instance of the view holder
     */
    public ResultViewHolder createHolder(ViewGroup parent, int viewType) {

        // Inflated without a parent, so the row root's layout_ attributes are not applied.
        @SuppressLint("InflateParams") View view = View.inflate(context, R.layout.row_search_by_distance, null);

        return new ResultViewHolder(view);
    }

    /**
     * This method binds an item to a view holder
     *
     * @param holder   view holder for displaying an item in android components
     * @param position index of item which is going to being displayed in view holder
     */
    public void bindHolder(final ResultViewHolder holder, final int position) {

        holder.titleView.setText(items.get(position).getTitle());
        String address = items.get(position).getAddress();

        // A null address, or one equal after trimming to either fixed place name, leaves the
        // description empty.
        if (address == null) {

            holder.descriptionView.setText("");
        } else if (address.trim().compareTo("مشهد") == 0 || address.trim().compareTo("مشهد مقدس") == 0) {

            holder.descriptionView.setText("");
        } else {

            holder.descriptionView.setText(address.trim());
        }

        holder.iconView.setImageDrawable(MapIcons.getIcon(context, items.get(position).getCategory()));
        holder.distanceView.setVisibility(View.VISIBLE);

        // Roads (type highway or street) and the mahalat category show no distance at all.
        if ("highway".equals(items.get(position).getType()) || "street".equals(items.get(position).getType()) ||
                "mahalat".equals(items.get(position).getCategory())) {

            holder.distanceView.setText("");
            holder.unitView.setVisibility(View.GONE);
        } else if (items.get(position).getDistance() == 0.0 || !(items.get(position).getDistance() < 3000000)) {

            holder.distanceView.setText(context.getString(R.string.Here));
            holder.unitView.setVisibility(View.GONE);
        } else if ((int) Math.ceil(items.get(position).getDistance()) > 50) {

            // round the distance up to the next multiple of 50 meters
            int distance_int = (int) Math.ceil(items.get(position).getDistance());
            // Rounds up to a multiple of 50. For 123.4: ceil is 124, then 123 - 23 + 50 = 150. For
            // 150: 149 - 49 + 50 = 150. For 51: 50 - 0 + 50 = 100.
            String distance = String.valueOf((distance_int - 1) - (distance_int - 1) % 50 + 50);
            holder.unitView.setText(this.context.getString(R.string.meter));
            holder.distanceView.setText(String.format("%s م", distance));
        } else if ((int) Math.ceil(items.get(position).getDistance()) > -1) {

            holder.distanceView
                    .setText(context.getString(R.string.AroundHere));
            holder.unitView.setVisibility(View.GONE);
        } else {

            holder.distanceView.setVisibility(View.GONE);
            holder.unitView.setVisibility(View.GONE);
        }

        // The unit view ends hidden on every path, whatever branch ran above.
        holder.unitView.setVisibility(View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The item is looked up when the click happens, using the position captured at
                // bind time.
                PoiItem item = items.get(position);

                // Clicks open the item only when hosted by AddPointActivity. In any other context
                // the click does nothing, and the cast below relies on this check.
                if (context instanceof AddPointActivity) {

                    IntentLauncher.openPointSubmissionById((AppCompatActivity) context, item.getId());
                }
            }
        });

        // Runs on every bind, so rows also animate when rebound while scrolling.
        ViewAnimator.animateByType(holder.itemView, 2, 200, new OvershootInterpolator());
    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    /**
     * Wrapper class for view holder used in this adapter.
     */
    public class ResultViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;
        public final TextView descriptionView;
        public final TextView distanceView;
        public final TextView unitView;
        public final ImageView iconView;

        /**
         * Constructor for view holder
         *
         * @param view container view of component the holder is going to wrap
         */
        public ResultViewHolder(View view) {

            super(view);

            // Each holder loads the font from assets and applies it to all four text views.
            Typeface typeface = Typeface.createFromAsset(
                    context.getAssets(),
                    context.getResources().getString(R.string.font_path)
            );

            titleView = view.findViewById(R.id.titleTextView);
            descriptionView = view.findViewById(R.id.descriptionTextView);
            distanceView = view.findViewById(R.id.distanceTextView);
            unitView = view.findViewById(R.id.unitTextView);
            iconView = view.findViewById(R.id.iconImageView);

            titleView.setTypeface(typeface);
            descriptionView.setTypeface(typeface);
            distanceView.setTypeface(typeface);
            unitView.setTypeface(typeface);
        }
    }
}
