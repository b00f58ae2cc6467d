/*
 * Shows a list of fare rows for the stops passed in through the launching Intent. The "list" extra
 * is parsed as a JSON array into PriceStop objects, and a ListView shows one row per stop with its
 * title, regular price and holiday price. When the Intent carries both "x" and "y", they become
 * the user position and each row also shows a formatted distance from it; otherwise the distance
 * field is hidden. The back label gets the "title" extra appended and closes the screen. A JSON
 * parse failure shows a short toast and finishes the activity.
 */
package org.zenvevex.neshan.activities.bottomSheet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.zenvevex.neshan.core.BaseActivity;
import org.zenvevex.neshan.core.ItemListAdapter;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.model.common.schedule.PriceStop;
import org.zenvevex.neshan.util.FontManager;
import org.zenvevex.neshan.util.StringUtils;
import org.talsario.core.MapPos;

public class MetroStationPriceActivity extends BaseActivity {

    private ListView listView;
    private TextView backButton;
    /**
     * Set only when both coordinate extras are present and null otherwise; getView checks it on
     * every row to decide whether a distance is shown.
     */
    private MapPos userPosition;

    @Override
    protected void initComponents() {
        setContentView(R.layout.metro_station_price_activity);

        listView = findViewById(R.id.lvMain);
        backButton = findViewById(R.id.tvBack);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initListeners() {
        try {
            backButton.setText(backButton.getText().toString() + getIntent().getExtras().getString("title"));

            // The JSONArray constructor throws JSONException on malformed text, which the catch
            // below turns into a toast and finish().
            final List<PriceStop> list = PriceStop.fromJsonArray(
                    new JSONArray(getIntent().getExtras().getString("list")));

            // Both keys are required, so an Intent with only "x" or only "y" leaves userPosition
            // null and every distance hidden.
            if ((getIntent().hasExtra("x") && getIntent().hasExtra("y"))) {
                userPosition = new MapPos(
                        getIntent().getExtras().getDouble("x"),
                        getIntent().getExtras().getDouble("y")
                );
            }

            listView.setAdapter(new ItemListAdapter(list) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    // Rows are recycled, so only a newly inflated row gets the layout and fonts; a
                    // reused convertView already has both.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(MetroStationPriceActivity.this).inflate(R.layout.metro_station_price_row, parent, false);

                        FontManager.applyFontToViews(MetroStationPriceActivity.this, (ViewGroup) convertView);
                    }

                    TextView tvDestination = convertView.findViewById(R.id.tvDestination);
                    TextView tvDistance = convertView.findViewById(R.id.tvDistance);
                    TextView tvPrice1 = convertView.findViewById(R.id.tvPrice1);
                    TextView tvPrice2 = convertView.findViewById(R.id.tvPrice2);

                    List<?> stopList = getItems();

                    tvDestination.setText(((PriceStop) stopList.get(position)).title);
                    // Visibility is set in both branches because a recycled row may still carry
                    // the state of the stop it showed before.
                    if (userPosition != null) {
                        tvDistance.setVisibility(View.VISIBLE);
                        // The distance from the stop's position to the user comes from
                        // MapPos.distanceFromPoint and is turned into display text by
                        // StringUtils.formatDistance.
                        tvDistance.setText(StringUtils.formatDistance(((PriceStop) stopList.get(position)).position.distanceFromPoint(userPosition)));
                    } else {
                        tvDistance.setVisibility(View.GONE);
                    }
                    // Both prices are shown as their plain String.valueOf text, with no currency
                    // or digit grouping.
                    tvPrice1.setText(String.valueOf(((PriceStop) stopList.get(position)).regularPrice));
                    tvPrice2.setText(String.valueOf(((PriceStop) stopList.get(position)).holidayPrice));

                    return convertView;
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "\u0627\u0637\u0644\u0627\u0639\u0627\u062a\u06cc \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
