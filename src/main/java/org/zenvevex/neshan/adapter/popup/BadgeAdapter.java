/*
 * RecyclerView adapter showing each badge's image, loaded from its URL through the disk-cache
 * image loader, along with its title. When the hosting activity reports its own profile, tapping a
 * row opens a BadgeProfileDialogFragment carrying that badge's id, title, description and URL. The
 * library's create and bind callbacks forward to typed methods. The badge list is held by
 * reference, so its size drives getItemCount.
 */
package org.zenvevex.neshan.adapter.popup;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.zenvevex.neshan.activities.drawers.ProfileActivity;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.fragments.BadgeProfileDialogFragment;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.tools.net.ImageLoaders;

/**
 * Badge grid adapter; the context must be a ProfileActivity, and for the own profile also a FragmentActivity.
 */
public class BadgeAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final List<UserProfile.Badge> badges;

    // Library callbacks delegating to the typed holder methods below.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBadgeViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BadgeViewHolder) holder, position);
    }

    public BadgeAdapter(Context context, List<UserProfile.Badge> badges) {
        this.context = context;
        this.badges = badges;
    }

    public BadgeViewHolder createBadgeViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_badge, parent, false);
        return new BadgeViewHolder(view);
    }

    public void bindViewHolder(final BadgeViewHolder holder, int position) {
        // A load is started on every bind with the URL for the current position.
        ImageLoaders.getDiskCache(context)
                .load(badges.get(position).getUrl())
                .into(holder.badgeImage);
        holder.titleView.setText(badges.get(position).getTitle());

        // The listener is attached only for the own profile; for other profiles this method sets
        // no click handler.
        if (((ProfileActivity) context).isOwnProfile()) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The position is read at click time rather than captured at bind time, so it
                    // reflects moves made after binding.
                    int pos = holder.getAdapterPosition();

                    BadgeProfileDialogFragment m2 = new BadgeProfileDialogFragment();
                    Bundle b = new Bundle();
                    b.putInt("id", badges.get(pos).getId());
                    b.putString("title", badges.get(pos).getTitle());
                    b.putString("description", badges.get(pos).getDescription());
                    b.putString("url", badges.get(pos).getUrl());
                    m2.setArguments(b);
                    // show commits a new transaction that adds the dialog under the tag
                    // badgeProfile.
                    m2.show(((FragmentActivity) context).getSupportFragmentManager().beginTransaction(), "badgeProfile");
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return badges.size();
    }

    /**
     * Inner rather than static so its constructor can read the adapter's context for the font
     * asset.
     */
    public class BadgeViewHolder extends RecyclerView.ViewHolder {
        public final ImageView badgeImage;
        private final TextView titleView;

        public BadgeViewHolder(View view) {
            super(view);
            Typeface typeface;

            // A typeface is created from the asset path once per inflated row, not once per bind.
            typeface = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_path));
            badgeImage = (ImageView) view.findViewById(R.id.badgeImageView);
            titleView = (TextView) view.findViewById(R.id.titleTextView);
            titleView.setTypeface(typeface);
        }
    }
}
