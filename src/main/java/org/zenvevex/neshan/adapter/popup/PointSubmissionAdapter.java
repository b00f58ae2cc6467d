/*
 * RecyclerView adapter listing point items with their title, type name, address and row number,
 * each row with an accept button. Accepting asks the hosting PointSubmissionActivity to submit
 * choice 1 for that item's id. On success it advances the activity's position, loads the next item
 * and checks for a tap burst, which may show a wait dialog and queue a violation job. Tapping a
 * row body passes that item to the activity's focusOnPoint and rebinds all rows.
 */
package org.zenvevex.neshan.adapter.popup;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.neshan.activities.drawers.PointSubmissionActivity;
import org.zenvevex.neshan.data.sender.JobManager;
import org.zenvevex.neshan.handler.ProfileManager;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.markers.PoiItem;

public class PointSubmissionAdapter extends RecyclerView.Adapter {
    private final List<PoiItem> items;
    private final Context context;
    private final Typeface typeface;

    // Library callbacks delegating to the typed holder methods below.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPointViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((PointViewHolder) holder, position);
    }

    /**
     * Changes the list without notifying observers; callers must notify the adapter themselves.
     */
    public void clear() {
        items.clear();

    }

    public void addItems(List<PoiItem> tempitems) {
        items.addAll(tempitems);

    }

    public PointSubmissionAdapter(Context context, List<PoiItem> items) {
        this.context = context;
        // A fresh ArrayList ensures that clear and addItems never modify the caller's list.
        this.items = new ArrayList<>();
        addItems(items);
        typeface = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_path));
    }

    public PointViewHolder createPointViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_point_submission, parent, false);
        return new PointViewHolder(view);
    }

    public void bindViewHolder(final PointViewHolder holder, int position) {
        // Each null title, type name or address is displayed as an empty string.
        holder.titleView.setText(items.get(position).getTitle() == null ? "" : items.get(position).getTitle());
        holder.typeView.setText(items.get(position).getTypeName() == null ? "" : items.get(position).getTypeName());
        holder.addressView.setText(items.get(position).getAddress() == null ? "" : items.get(position).getAddress());
        String number = "";
        // Row numbers are 1-based: position 0 shows 1 and position 4 shows 5.
        number += (position + 1);
        holder.numberView.setText(number);

        holder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PointSubmissionActivity pointSubmissionActivity = ((PointSubmissionActivity) context);

                try {
                    // Read at click time so it matches the item's current place after inserts or
                    // removals.
                    int id = holder.getAdapterPosition();

                    // Only a true result advances the position and loads the next item; a false
                    // result changes nothing here.
                    if (pointSubmissionActivity.submitChoice(1, items.get(id).getId())) {
                        pointSubmissionActivity.setPosition(pointSubmissionActivity.getPosition() + 1);
                        pointSubmissionActivity.loadNext();
                        if (pointSubmissionActivity.checkTapBurst()) {
                            pointSubmissionActivity.showWaitDialog();
                            // The job is queued only when the burst count exceeds 1 and a stored
                            // user exists: a count of 2 with a stored user queues it, while a
                            // count of 1 never does.
                            if (pointSubmissionActivity.getTapBurstCount() > 1)
                                if (ProfileManager.hasStoredUser(context))
                                    JobManager.getInstance(pointSubmissionActivity).violationJob(1);
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the activity calls or the list lookup is printed and
                    // swallowed, so a failed accept leaves the row as it was.
                    e.printStackTrace();
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // NO_POSITION means the holder is no longer tied to an adapter position, for
                // example during a removal, so the tap is dropped.
                if (position == RecyclerView.NO_POSITION)
                    return;
                ((PointSubmissionActivity) context).focusOnPoint(items.get(position));
                // Rebinds every row after the focus change.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Inner class so its constructor can apply the adapter's shared typeface to all five views.
     */
    public class PointViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;
        public final TextView typeView;
        public final TextView addressView;
        public final TextView numberView;
        public final Button acceptButton;

        public PointViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.titleTextView);
            typeView = (TextView) view.findViewById(R.id.typeTextView);
            addressView = (TextView) view.findViewById(R.id.addressTextView);
            numberView = (TextView) view.findViewById(R.id.numberTextView);
            acceptButton = (Button) view.findViewById(R.id.acceptButton);

            titleView.setTypeface(typeface);
            typeView.setTypeface(typeface);
            addressView.setTypeface(typeface);
            numberView.setTypeface(typeface);
            acceptButton.setTypeface(typeface);
        }

    }
}
