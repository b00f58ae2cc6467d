/*
 * Shows metro departure times for one station, with one header tab per entry. newInstance packs
 * TimingEntry objects into the arguments, createView keeps the header row and list, and initData
 * unpacks the entries and adds a clickable label for each. A click highlights the label, sorts
 * that entry's timestamps in place and passes them to showSchedule. showSchedule renders each one
 * as today's hour and minute with the time left or passed, then scrolls to the nearest upcoming
 * departure.
 */
package org.zenvevex.neshan.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.zenvevex.neshan.core.ItemListAdapter;
import org.zenvevex.neshan.core.NeshanFragment;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.model.common.schedule.TimingEntry;
import org.zenvevex.neshan.util.DimenUtils;
import org.zenvevex.neshan.util.FontManager;
import org.zenvevex.neshan.util.StringUtils;

public class MetroStationTimingStateDetailFragment extends NeshanFragment {

    private LinearLayout headerLayout;
    private ListView listView;

    public static MetroStationTimingStateDetailFragment newInstance(List<TimingEntry> list) {

        Bundle bundle = new Bundle();
        // The list must not be null; its elements are stored as a Parcelable array under "list".
        bundle.putParcelableArray("list", list.toArray(new TimingEntry[list.size()]));
        MetroStationTimingStateDetailFragment metroStationTimingStateDetailFragment = new MetroStationTimingStateDetailFragment();
        metroStationTimingStateDetailFragment.setArguments(bundle);
        return metroStationTimingStateDetailFragment;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void bindListeners() {

    }

    @Override
    protected void initData() {
        try {
            Parcelable[] parcelables = getArguments().getParcelableArray("list");
            // getParcelableArray returns a Parcelable[], which cannot be cast to TimingEntry[], so
            // copyOf builds a typed array instead. A missing argument or array throws here and
            // lands in the catch, which shows a short toast.
            TimingEntry[] timingEntries = Arrays.copyOf(parcelables, parcelables.length, TimingEntry[].class);
            List<TimingEntry> list = Arrays.asList(timingEntries);

            populateStationButtons(list);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "اطلاعاتی در دسترس نیست", Toast.LENGTH_SHORT).show();
        }
    }

    private void populateStationButtons(List<TimingEntry> timings) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        // One params object is shared by every label: each gets equal weight across the row, with
        // 4 dp side margins and 8 dp top and bottom margins.
        params.setMargins(DimenUtils.dpToPx(getContext(), 4.0F), DimenUtils.dpToPx(getContext(), 8.0F), DimenUtils.dpToPx(getContext(), 4.0F), DimenUtils.dpToPx(getContext(), 8.0F));

        for (TimingEntry t : timings) {
            TextView tv = new TextView(getContext());
            tv.setText(t.title);
            tv.setTag(t);
            tv.setTextColor(getResources().getColor(R.color.gray));
            tv.setGravity(Gravity.CENTER);
            tv.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets every header label to the unselected look before highlighting the
                    // clicked one, so only one label appears selected.
                    for (int i = 0; i < headerLayout.getChildCount(); i++) {
                        headerLayout.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.transparent));
                        ((TextView) headerLayout.getChildAt(i)).setTextColor(getResources().getColor(R.color.gray));
                    }
                    v.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded));
                    ((TextView) v).setTextColor(getResources().getColor(R.color.theme_color_2));

                    List<Long> schedules = ((TimingEntry) v.getTag()).timings;
                    // Sorts the entry's own list in place, so the new order stays on the
                    // TimingEntry. i2.compareTo(i1) * -1 has the same sign as lhs.compareTo(rhs),
                    // so the earliest timestamps come first.
                    Collections.sort(schedules, new Comparator<Long>() {
                        @Override
                        public int compare(Long lhs, Long rhs) {
                            return compareDescending(lhs, rhs);
                        }

                        public int compareDescending(Long i1, Long i2) {
                            return i2.compareTo(i1) * -1;
                        }
                    });

                    showSchedule(schedules);
                }
            });


            // Each label is inserted at index 0, which reverses the order: for entries A, B, C the
            // children are C, B, A.
            headerLayout.addView(tv, 0, params);
        }

        if (headerLayout.getChildCount() > 0) {
            // The last child holds the first entry in the list, so with A, B, C entry A is
            // selected on open; with no entries nothing is selected.
            headerLayout.getChildAt(headerLayout.getChildCount() - 1).performClick();
        }
    }

    private void showSchedule(final List<Long> schedules) {
        // cal starts as the current time with seconds and milliseconds cleared, so currentTime is
        // the current minute. cal is then reused for each schedule by overwriting only its hour
        // and minute.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long currentTime = cal.getTimeInMillis();

        // One-element arrays let the posted Runnable below read values updated in this method; -1
        // marks that no upcoming departure has been found yet.
        final long[] minElapsedDay = {-1};
        final int[] minIndex = {0};

        listView.setAdapter(new ItemListAdapter(schedules) {

            // Only the first upcoming row this adapter renders gets the shorter label; the flag is
            // never reset while the adapter lives.
            private boolean isFirst = false;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if (convertView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    convertView = inflater.inflate(R.layout.metro_station_timing_row, parent, false);
                    FontManager.applyFontToViews(getContext(), (ViewGroup) convertView);
                }

                long time = (Long) getItems().get(position);
                TextView tvTime = (TextView) convertView.findViewById(R.id.tvTime);
                TextView tvRemainingTime = (TextView) convertView.findViewById(R.id.tvRemainingTime);

                Calendar calendar = Calendar.getInstance();
                // Timestamps are in seconds. Only their hour and minute, in the device's default
                // time zone, are copied onto today's date in cal, so the timestamp's own date is
                // ignored.
                calendar.setTimeInMillis(time * 1000);

                cal.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));

                NumberFormat f = new DecimalFormat("00");
                tvTime.setText(f.format(cal.get(Calendar.HOUR_OF_DAY)) + ":" + f.format(cal.get(Calendar.MINUTE)));
                // Example: at 10:15, a 10:40 departure gives 1,500,000 ms, formatted as 1500
                // seconds; a 10:00 departure gives -900,000 ms, formatted as 900 seconds with the
                // past suffix.
                long elapsedDay = cal.getTimeInMillis() - currentTime;

                if (elapsedDay >= 0) {
                    if (!isFirst) {
                        isFirst = true;

                        tvRemainingTime.setText("حدود " + StringUtils.formatDuration(Math.abs(elapsedDay) / 1000));
                    } else {
                        tvRemainingTime.setText("زمان باقی\u200cمانده: " + StringUtils.formatDuration(Math.abs(elapsedDay) / 1000));
                    }
                    tvTime.setTextColor(getResources().getColor(R.color.deep_gray));
                    tvRemainingTime.setTextColor(getResources().getColor(R.color.deep_gray));

                } else {
                    tvRemainingTime.setText(StringUtils.formatDuration(Math.abs(elapsedDay) / 1000) + " گذشته");
                    tvTime.setTextColor(getResources().getColor(R.color.dark_gray));
                    tvRemainingTime.setTextColor(getResources().getColor(R.color.dark_gray));
                }

                return convertView;
            }
        });


        // Find the nearest upcoming departure to scroll to
        for (int i = 0; i < schedules.size(); i++) {
            long s = schedules.get(i);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(s * 1000);

            cal.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
            long elapsedDay = cal.getTimeInMillis() - currentTime;

            if (elapsedDay >= 0) {
                // Keeps the smallest non-negative difference; if every time has passed, minIndex
                // stays 0 and the list scrolls to the top.
                if (minElapsedDay[0] == -1 || (elapsedDay < minElapsedDay[0])) {
                    minElapsedDay[0] = elapsedDay;
                    minIndex[0] = i;
                }
            }
        }

        listView.post(new Runnable() {
            public void run() {
                listView.smoothScrollToPositionFromTop(minIndex[0], 0);
            }
        });
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        // Keeps headerLayout and listView, which initData and the click handlers use, so this must
        // run before initData.
        View view = inflater.inflate(R.layout.metro_station_timing_group, null);

        headerLayout = (LinearLayout) view.findViewById(R.id.llHeader);
        listView = (ListView) view.findViewById(R.id.lvMain);

        return view;
    }
}
