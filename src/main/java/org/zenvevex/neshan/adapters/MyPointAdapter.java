/*
 * Lists the user's saved map points in a RecyclerView and wires the actions on each row. Edit
 * opens the add-point screen in a mode chosen from the point's sync state, its server id and the
 * user's level. Delete asks for confirmation, then removes the point's queued jobs and its stored
 * record. Tapping a row hands its id back to the hosting activity. The constructor's context must
 * be a MyActionActivity, and setItems must be called before the RecyclerView asks for a count,
 * since getItemCount reads the list directly.
 */
package org.zenvevex.neshan.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.drawers.MyActionActivity;
import org.zenvevex.neshan.data.dao.PointDao;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.data.sender.JobManager;
import org.zenvevex.neshan.handler.IntentLauncher;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.MapIcons;
import org.zenvevex.neshan.util.ViewAnimator;
import org.talsario.core.MapPos;

public class MyPointAdapter extends RecyclerView.Adapter {
    /**
     * Holds the very list passed to setItems, with no copy; the delete action removes entries from
     * it in place.
     */
    private List<MyPoint> items;
    private final MyActionActivity activity;
    /**
     * Loaded once and applied by every MyPointViewHolder; the delete dialog loads its own instance
     * for its buttons.
     */
    private final Typeface typeface;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPointViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from createPointViewHolder, so this cast to MyPointViewHolder holds.
        bindPoint(((MyPointViewHolder) holder), position);
    }

    public MyPointAdapter(Context context) {
        // The cast fails with a ClassCastException if the context is not a MyActionActivity.
        activity = (MyActionActivity) context;
        typeface = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_path));
    }

    public void setItems(List<MyPoint> items) {
        this.items = items;
    }

    public MyPointViewHolder createPointViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(this.activity).inflate(R.layout.row_my_point_adapter, null);
        return new MyPointViewHolder(layout);
    }

    public void bindPoint(final MyPointViewHolder holder, final int position) {
        // A null title is shown as an empty string.
        holder.title.setText(items.get(position).getTitle() == null ? "" : items.get(position).getTitle());

        // The description is hidden when it is null or only whitespace, so "  " hides it; setText
        // below still receives the raw value.
        if (items.get(position).getDescription() == null || items.get(position).getDescription().trim().length() == 0) {
            holder.description.setVisibility(View.GONE);
        } else {
            holder.description.setVisibility(View.VISIBLE);
        }
        holder.description.setText(items.get(position).getDescription());

        holder.icon.setImageDrawable(MapIcons.getIcon(activity, items.get(position).getTag()));

        // Captured by the edit listener, which reads the level when the button is clicked, not
        // when the row is bound.
        UserProfile userProfile = UserProfile.getInstance(activity);
        holder.tag.setVisibility(View.VISIBLE);
        // Status label chain: syncState 0 gives myPointStatusLocal. A positive syncState with
        // serverId 0 gives myPointStatusServer. A positive syncState with a positive serverId
        // gives myPointStatusLunchTransparent or myPointStatusLunch, depending on isTransparent.
        // Anything else, such as a negative syncState or a negative serverId, hides the tag.
        if (items.get(position).getSyncState() == 0) {
            holder.tag.setText(activity.getResources().getString(R.string.myPointStatusLocal));
        } else if (items.get(position).getSyncState() > 0 && items.get(position).getServerId() == 0) {
            holder.tag.setText(activity.getResources().getString(R.string.myPointStatusServer));
        } else if (items.get(position).getSyncState() > 0 && items.get(position).getServerId() > 0 && items.get(position).isTransparent()) {
            holder.tag.setText(activity.getResources().getString(R.string.myPointStatusLunchTransparent));
        } else if (items.get(position).getSyncState() > 0 && items.get(position).getServerId() > 0) {
            holder.tag.setText(activity.getResources().getString(R.string.myPointStatusLunch));
        } else{
            holder.tag.setVisibility(View.GONE);
        }

        // Edit is shown for exactly the first two status cases: a local point, or a synced point
        // with serverId 0.
        if (items.get(position).getSyncState() == 0 || (items.get(position).getSyncState() > 0 && items.get(position).getServerId() == 0)) {
            holder.editButton.setVisibility(View.VISIBLE);
        } else {
            holder.editButton.setVisibility(View.GONE);
        }

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pending id is reset first. Only the local and serverId-0 branches set it
                // again, so the level-based branches leave it at -1.
                activity.setPendingPointId(-1);
                // For a local point, the outcome of deleteJobsForPoint picks the mode: 6 when the
                // jobs were deleted, 7 when they were not. If the call throws, jobsDeleted stays
                // false, so mode 7 is used.
                if (items.get(position).getSyncState() == 0) {
                    boolean jobsDeleted = false;
                    try {
                        jobsDeleted = JobManager.getInstance(activity).deleteJobsForPoint(items.get(position).getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!jobsDeleted) {
                        activity.setPendingPointId(items.get(position).getId());
                        IntentLauncher.openAddPoint(activity, 7, items.get(position).getLongitude(), items.get(position).getLatitude(), items.get(position).getId(),
                                -1, 15.5f, 0f, items.get(position).getLongitude(), items.get(position).getLatitude());
                    } else {
                        activity.setPendingPointId(items.get(position).getId());
                        IntentLauncher.openAddPoint(activity, 6, items.get(position).getLongitude(), items.get(position).getLatitude(), items.get(position).getId(),
                                -1, 15.5f, 0f, items.get(position).getLongitude(), items.get(position).getLatitude());
                    }
                } else if (items.get(position).getSyncState() > 0 && items.get(position).serverId == 0) {
                    activity.setPendingPointId(items.get(position).getId());
                    IntentLauncher.openAddPoint(activity, 7, items.get(position).getLongitude(), items.get(position).getLatitude(), items.get(position).getId(),
                            -1, 15.5f, 0f, items.get(position).getLongitude(), items.get(position).getLatitude());
                } else if (userProfile.getLevel() == 2) {
                    IntentLauncher.openAddPoint(activity, 2, items.get(position).getLongitude(), items.get(position).getLatitude(), items.get(position).getId(),
                            -1, 15.5f, 0f, items.get(position).getLongitude(), items.get(position).getLatitude());
                } else if (userProfile.getLevel() > 2) {
                    IntentLauncher.openAddPoint(activity, 3, items.get(position).getLongitude(), items.get(position).getLatitude(), items.get(position).getId(),
                            -1, 15.5f, 0f, items.get(position).getLongitude(), items.get(position).getLatitude());
                }
            }
        });

        // Delete is offered only for local points, those with syncState 0.
        if (items.get(position).getSyncState() == 0) {
            holder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            holder.deleteButton.setVisibility(View.GONE);
        }
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Built here so the dialog buttons can use the custom font once they exist.
                final Typeface typeface = Typeface.createFromAsset(activity.getAssets(), activity.getResources().getString(R.string.font_path));
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setMessage(activity.getResources().getString(R.string.areYouSure));
                alertDialog.setTitle(activity.getResources().getString(R.string.delete));
                alertDialog.setPositiveButton(activity.getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The stored point and its list entry are removed only when
                                    // its jobs were deleted. Otherwise the point is kept, this
                                    // row's delete button is hidden and its tag is relabelled with
                                    // the server status.
                                    if (JobManager.getInstance(activity).deleteJobsForPoint(items.get(position).getId())) {
                                        new PointDao(activity).deletePoint(items.get(position).getId());
                                        // Removing at position shifts every later item down by
                                        // one. notifyDataSetChanged rebinds all rows so their
                                        // listeners capture the new positions.
                                        items.remove(position);
                                        dialog.cancel();
                                        notifyDataSetChanged();
                                    } else {
                                        view.setVisibility(View.GONE);
                                        holder.tag.setText(activity.getResources().getString(R.string.myPointStatusServer));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                alertDialog.setNegativeButton(activity.getResources().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // Dialog buttons exist only after show(), so the typeface is applied afterwards.
                AlertDialog alertDialogDelete = alertDialog.show();
                alertDialogDelete.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(typeface);
                alertDialogDelete.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(typeface);
            }
        });

        // The share button is hidden on every row, although its listener is still attached.
        holder.shareButton.setVisibility(View.GONE);
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                StringBuilder shareTextBuilder = new StringBuilder();
                if (items.get(position).getTitle() != null) {
                    shareTextBuilder.append(items.get(position).getTitle()).append('\n');
                }
                if (items.get(position).getDescription() != null) {
                    shareTextBuilder.append(items.get(position).getDescription()).append('\n');
                }
                // Stored coordinates are ints in the map projection. They are converted to WGS84
                // and written as latitude (Y) then longitude (X) in a map query URL, which also
                // carries the sync state.
                MapPos wgs84 = MapView.projection.toWgs84(new MapPos(items.get(position).getLongitude(), items.get(position).getLatitude()));
                shareTextBuilder.append("http://maps.google.com/maps?").append("i=").append(items.get(position).getSyncState()).
                        append('&').append("q=").append(wgs84.getY()).append(",").append(wgs84.getX());
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTextBuilder.toString());
                activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getString(R.string.share)));
            }
        });

        // Tapping a row returns the point's local id as the "pointId" extra with RESULT_OK and
        // closes the activity.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("pointId", items.get(position).getId());
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });
        // Runs on every bind, including the rebinds after a delete's notifyDataSetChanged.
        ViewAnimator.animateByType(holder.itemView, 2, 200, new OvershootInterpolator());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A non-static inner class, so it can use the adapter's typeface and activity. Views are
     * looked up once per inflated row, and all three buttons are tinted with the theme color.
     */
    public class MyPointViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView description;
        public final TextView tag;
        public final ImageView icon;
        public final ImageButton editButton;
        public final ImageButton deleteButton;
        public final ImageButton shareButton;

        public MyPointViewHolder(View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.tvTitle);
            this.description = (TextView) view.findViewById(R.id.tvDescription);
            this.tag = (TextView) view.findViewById(R.id.tvTag);
            this.icon = (ImageView) view.findViewById(R.id.ivIcon);
            this.editButton = (ImageButton) view.findViewById(R.id.btnEdit);
            this.deleteButton = (ImageButton) view.findViewById(R.id.btnDelete);
            this.shareButton = (ImageButton) view.findViewById(R.id.btnShare);

            title.setTypeface(typeface);
            description.setTypeface(typeface);
            tag.setTypeface(typeface);

            editButton.setColorFilter(activity.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            deleteButton.setColorFilter(activity.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            shareButton.setColorFilter(activity.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Immutable data for one row. syncState and serverId drive both the status label and which
     * buttons are shown, and the int coordinates are in map projection units.
     */
    public static class MyPoint {
        private final int id;
        private final int serverId;
        private final int syncState;
        private final String title;
        private final String description;
        private final String tag;
        private final int longitude;
        private final int latitude;
        private final boolean transparent;

        public MyPoint(int id, int serverId, int syncState, String title, String description, String tag, int longitude, int latitude, boolean transparent) {
            this.id = id;
            this.serverId = serverId;
            this.syncState = syncState;
            this.title = title;
            this.description = description;
            this.tag = tag;
            this.longitude = longitude;
            this.latitude = latitude;
            this.transparent = transparent;
        }

        public int getId() {
            return id;
        }

        public int getServerId() {
            return serverId;
        }

        public int getSyncState() {
            return syncState;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getTag() {
            return tag;
        }

        public int getLongitude() {
            return longitude;
        }

        public int getLatitude() {
            return latitude;
        }

        public boolean isTransparent() {
            return transparent;
        }
    }
}
