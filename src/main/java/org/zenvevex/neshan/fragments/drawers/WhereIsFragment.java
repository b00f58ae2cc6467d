/*
 * Lists people from the bundle's "list" in one of two modes, chosen by the "followings" flag.
 * createView assigns the list and add-button fields, and initViews, bindListeners and initData all
 * use them, so it must run first. The add dialog parses a code and posts addWhere. Each row from
 * PlayerAdapter offers find, location and delete actions. Adding and deleting both end in a
 * loadCodeInfo reload on the host WhereIsActivity.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.activities.drawers.WhereIsActivity;
import org.zenvevex.neshan.core.NeshanFragment;
import org.zenvevex.neshan.model2.Follower;
import org.zenvevex.neshan.handler.OptionDialog;
import org.zenvevex.neshan.handler.WhereIsCache;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.util.AvatarUploader;
import org.zenvevex.neshan.util.FontManager;
import org.zenvevex.neshan.util.StringUtils;
import org.zenvevex.neshan.persiancalendar.PersianDate;

public class WhereIsFragment extends NeshanFragment {
    private ListView listView;
    private ImageButton addButton;
    /**
     * Read from the bundle in onCreate and passed by reference to PlayerAdapter, so the fragment
     * and the adapter share one list.
     */
    private ArrayList<Follower> players;
    private boolean followings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle must carry "list", because initData calls players.size() on it.
        players = getArguments().getParcelableArrayList("list");
        followings = getArguments().getBoolean("followings");
    }

    @Override
    protected void bindListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new OptionDialog(getActivity(), "دنبال‌شونده جدید", "شناسه موقت کاربر مورد نظر را وارد کنید.", "شناسه موقت", null,
                        new OptionDialog.DialogButton("بیخیال", new OptionDialog.DialogAction() {
                            @Override
                            public void run() {
                                getDialog().dismiss();
                            }
                        }),
                        new OptionDialog.DialogButton("تایید", new OptionDialog.DialogAction() {
                            @Override
                            public void run() {
                                // An empty entry does nothing and leaves the dialog open.
                                if (StringUtils.isNotEmpty(getText())) {
                                    final WhereIsActivity activity = ((WhereIsActivity) getActivity());
                                    // code stays 0 when parsing throws, for example on "12a" or a
                                    // value past int range, so the code > 0 check also rejects
                                    // unparsable text along with zero and negatives.
                                    int code = 0;
                                    try {
                                        code = Integer.parseInt(StringUtils.normalizeDigits(getText()));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (code > 0) {
                                        // Loading is shown and the dialog is closed only for a
                                        // positive code; an invalid code shows a toast and keeps
                                        // the dialog open for another try.
                                        activity.showLoading();
                                        getDialog().dismiss();
                                        ServiceFactory.getWhereisService().addWhere(activity.serviceId, activity.userId, activity.cityName, code).enqueue(new Callback<Void>() {
                                            @Override
                                            public void onResponse(Call<Void> call, Response<Void> response) {
                                                activity.hideLoading();
                                                // The followings list is reloaded with code 1
                                                // whatever the outcome, and then the toast picks
                                                // among success, a 404 and any other status.
                                                activity.loadCodeInfo(1);
                                                if (ServiceFactory.isSuccessful(response)) {
                                                    Toast.makeText(activity, "بعد از تایید کاربر، نتیجه به شما اطلاع داده می‌شود", Toast.LENGTH_SHORT).show();
                                                } else if (response != null && response.code() == 404) {
                                                    Toast.makeText(activity, "کاربر مورد نظر پیدا نشد", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(activity, "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<Void> call, Throwable t) {
                                                activity.hideLoading();
                                                activity.loadCodeInfo(1);
                                                Toast.makeText(activity, "خطا در ارسال درخواست", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else {
                                        Toast.makeText(activity, "شناشه وارد شده صحیح نیست، شناسه عددی شش رقمی است.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }),
                        null
                );
            }
        });
    }

    @Override
    protected void initData() {
        // The host is cast to WhereIsActivity here and in the add flow, so this fragment works
        // only inside that activity.
        PlayerAdapter adapter = new PlayerAdapter((WhereIsActivity) getActivity(), players, followings);
        listView.setAdapter(adapter);
        // The add button shows only in followings mode while fewer than three entries are listed:
        // 2 entries keep it visible, 3 hide it.
        if (followings && players.size() < 3) {
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initViews() {
        // mutate() gives this button its own background state, so the tint does not change other
        // views that share the drawable.
        addButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        // Inflated without a parent; the caller is left to attach the returned view.
        View v = inflater.inflate(R.layout.where_is_fragment, null);
        listView = (ListView) v.findViewById(R.id.lvMain);
        addButton = (ImageButton) v.findViewById(R.id.ibAdd);
        return v;
    }

    /**
     * Adapter over the shared players list. Row views are recycled, so getView resets every
     * per-row state it changes on each bind. It keeps the activity for request ids and reloads,
     * and it reads the cache's last send-all time once at construction.
     */
    class PlayerAdapter extends BaseAdapter {
        final WhereIsFragment fragment;

        WhereIsActivity activity;
        ArrayList<Follower> players;
        boolean followings;

        /**
         * Set only in the constructor, so the time shown for always rows stays the same until a
         * new adapter is built.
         */
        private long lastUpdate;

        public PlayerAdapter(final WhereIsActivity activity, ArrayList<Follower> players, boolean followings) {
            this.fragment = WhereIsFragment.this;
            this.activity = activity;
            this.players = players;
            this.followings = followings;
            final WhereIsCache cache = WhereIsCache.getInstance(activity);
            lastUpdate = cache.getLastSendAllTime();
        }

        @Override
        public int getCount() {
            return players.size();
        }

        @Override
        public Object getItem(int position) {
            return players.get(position);
        }

        @Override
        public long getItemId(int position) {
            // player_id serves as the row id.
            return players.get(position).player_id;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v;
            // One-time setup for a newly inflated row: fonts, tints, and hiding the find button
            // outside followings mode. Recycled rows keep these settings, which holds because the
            // mode is fixed for each adapter.
            if (convertView == null) {
                v = LayoutInflater.from(activity).inflate(R.layout.where_is_fragment_row, null);
                ((TextView) v.findViewById(R.id.tvTitle)).setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
                ((TextView) v.findViewById(R.id.tvDetail)).setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
                ((ImageButton) v.findViewById(R.id.ibDelete)).setColorFilter(getResources().getColor(R.color.deny_button), PorterDuff.Mode.SRC_ATOP);
                ImageButton findButton = (ImageButton) v.findViewById(R.id.ibFind);
                findButton.setColorFilter(getResources().getColor(R.color.blue), PorterDuff.Mode.SRC_ATOP);
                if (!followings) {
                    findButton.setVisibility(View.GONE);
                }
                ((ImageButton) v.findViewById(R.id.ibLocation)).setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            } else {
                v = convertView;
            }

            final TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            TextView tvDetail = (TextView) v.findViewById(R.id.tvDetail);
            ImageView ivAvatar = (ImageView) v.findViewById(R.id.ivAvatar);
            ImageButton ibDelete = (ImageButton) v.findViewById(R.id.ibDelete);
            ImageButton ibFind = (ImageButton) v.findViewById(R.id.ibFind);
            ImageButton ibLocation = (ImageButton) v.findViewById(R.id.ibLocation);

            // The Boolean tag marks the find button as ready. It is reset on every bind so a
            // recycled row does not inherit another player's pending state.
            ibFind.setTag(true);
            // If an earlier click swapped in the waiting icon, the original drawable was saved
            // under the R.id.ibFind key; restoring it and reapplying the blue tint undo that swap
            // for this row.
            Object originalFindIcon = ibFind.getTag(R.id.ibFind);
            if (originalFindIcon != null) {
                ibFind.setImageDrawable((Drawable) originalFindIcon);
            }
            ibFind.setColorFilter(getResources().getColor(R.color.blue), PorterDuff.Mode.SRC_ATOP);

            tvTitle.setText(players.get(position).name);
            if (followings) {
                // followed players show their cached last location
                try {
                    // A null entry, or a missing or malformed time, lng or lat field, hides both
                    // the detail line and the location button.
                    JSONObject info = WhereIsCache.getInstance(activity).get(players.get(position).player_id);
                    if (info != null) {
                        try {
                            long time = info.getLong("time");
                            // A time of 0 or less hides the detail line.
                            if (time > 0) {
                                tvDetail.setVisibility(View.VISIBLE);
                                tvDetail.setText(getString(R.string.last_location) + " " + new PersianDate(time).toDateTimeString());
                            } else {
                                tvDetail.setVisibility(View.GONE);
                            }
                            double lng = info.getDouble("lng");
                            double lat = info.getDouble("lat");
                            // The location button shows only when both coordinates are positive:
                            // lat 35.7 and lng 51.4 show it, and lat 0 hides it.
                            if (lng > 0 && lat > 0) {
                                ibLocation.setVisibility(View.VISIBLE);
                            } else {
                                ibLocation.setVisibility(View.GONE);
                            }
                        } catch (JSONException e2) {
                            tvDetail.setVisibility(View.GONE);
                            ibLocation.setVisibility(View.GONE);
                            e2.printStackTrace();
                        }
                    } else {
                        tvDetail.setVisibility(View.GONE);
                        ibLocation.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    tvDetail.setVisibility(View.GONE);
                    ibLocation.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            } else {
                // Outside followings mode, an always player shows the send-all time read in the
                // constructor; any other player shows its own last send time, and the line is
                // hidden when that time is not above 0.
                if (players.get(position).always) {
                    tvDetail.setVisibility(View.VISIBLE);
                    tvDetail.setText(getString(R.string.last_location) + " " + new PersianDate(lastUpdate).toDateTimeString());
                } else {
                    WhereIsCache cache = WhereIsCache.getInstance(activity);
                    long time = cache.getLastSendTime(players.get(position).player_id);
                    if (time > 0) {
                        tvDetail.setVisibility(View.VISIBLE);
                        tvDetail.setText(getString(R.string.last_location) + " " + new PersianDate(time).toDateTimeString());
                    } else {
                        tvDetail.setVisibility(View.GONE);
                    }
                }
            }

            AvatarUploader.loadAvatar(getActivity(), ivAvatar, players.get(position).player_id, R.drawable.ic_avatar);

            // always rows get a tinted check icon in the title's right slot, which is index 2 of
            // getCompoundDrawables. Other rows clear the slot, because a recycled view may still
            // carry the icon.
            if (players.get(position).always) {
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_done_white_24dp), null);
                tvTitle.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.info), PorterDuff.Mode.SRC_ATOP);
            } else {
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            ibFind.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag set during binding decides whether a request may go out. The first
                    // tap sets it to false, so further taps do nothing until the row is bound
                    // again.
                    boolean enabled = (boolean) v.getTag();
                    if (enabled) {
                        v.setTag(false);
                        Toast.makeText(getActivity(), "درخواست مشاهده موقعیت ارسال شد", Toast.LENGTH_SHORT).show();
                        // The current icon is saved under the R.id.ibFind key before the waiting
                        // icon replaces it, so the next bind can put it back.
                        v.setTag(R.id.ibFind, ((ImageButton) v).getDrawable());
                        ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.ic_timelapse_white_24dp));
                        ((ImageButton) v).setColorFilter(getResources().getColor(R.color.gray));
                        // Neither outcome of this request changes the row; the waiting icon stays
                        // until the row is bound again.
                        ServiceFactory.getWhereisService().fetchLocateRequest(activity.serviceId, activity.userId, activity.cityName, players.get(position).player_id).enqueue(new Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {

                            }

                            @Override
                            public void onFailure(Call<Void> call, Throwable t) {
                                t.printStackTrace();
                            }
                        });
                    }

                }
            });

            ibLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chosen player's name and id go back to the caller as the activity
                    // result, and the activity then closes.
                    Intent intent = new Intent();
                    intent.putExtra("title", players.get(position).name);
                    intent.putExtra("playerId", players.get(position).player_id);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
            });

            // A new listener on each bind takes the current position, so a recycled view deletes
            // the player it now shows.
            ibDelete.setOnClickListener(new DeleteClickListener(this, position));

            // The row view's tag holds the Follower it shows.
            v.setTag(players.get(position));
            return v;
        }
    }
}
