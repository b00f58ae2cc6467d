/*
 * Shows a cultural event's title, unit, icon, date, description and link in a map bottom sheet.
 * Values come from arguments in initContent or from setEvent, which clears the sheet first. Both
 * paths end in render, which builds the content, or closes the sheet when the host isn't the main
 * activity or no event id is set. The stored position drives map moves when the sheet state
 * changes.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.MapBottomSheetFragment;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.util.DimenUtils;
import org.zenvevex.neshan.util.FontManager;
import org.talsario.core.MapPos;

public class CultureEventDetailFragment extends MapBottomSheetFragment{

	/**
	 * -1 marks "no event": render closes the sheet and onSheetStateChanged does nothing.
	 */
	private int eventId;
	private String title;
	private String description;
	private String unit;
	private String date;
	private MapPos position;
	private String link;
	/**
	 * Makes ADD_PEEK_INDEX go to the host only once per fragment instance.
	 */
	private boolean firstShow=true;

	@Override
	protected void initContent() {
		super.initContent();
		eventId = getArguments().getInt("event_id", -1);
		position=new MapPos(getArguments().getDouble("x"),getArguments().getDouble("y"));
		title=getArguments().getString("name","");
		description=getArguments().getString("description","");
		unit=getArguments().getString("unit","");
		date=getArguments().getString("date","");
		link=getArguments().getString("link","");

		render();
	}

	/**
	 * Returns the current event id.
	 */
	public int openMetroPrices() {
		return eventId;
	}

	/**
	 * Clears the sheet before storing the new values, so the views render adds replace the old
	 * content instead of piling up.
	 */
	public void setEvent(int eventId,MapPos position, String title, String description, String unit, String date, String link) {
		resetViews();

		this.eventId=eventId;
		this.position=position;
		this.title=title;
		this.description=description;
		this.unit=unit;
		this.date=date;
		this.link=link;

		render();
	}

	public void render() {
		if (isNotMainActivityHost()) {
			closeSheet();
			return;
		}

		if (eventId==-1) {
			closeSheet();
			return;
		}

		showLoading();

		setH1(title, R.color.theme_color, R.color.white);
		setH2(unit, R.color.text, R.color.white);

		setIcon(getResources().getDrawable(R.drawable.ic_culture_event_marker), null, 1);

		// Only the first render reports peekSize to the host. Later setEvent calls skip this
		// because firstShow stays false.
		if(firstShow) {
			firstShow=false;
			Intent i = new Intent("ADD_PEEK_INDEX");
			i.putExtra("peek", peekSize);
			((MainActivity2) getActivity()).handleIntent(i);
		}

		hideLoading();

			final View vg = LayoutInflater.from(getContext()).inflate(R.layout.bsl_culture_event_detail, null);
			FontManager.applyFontToViews(getActivity(), (ViewGroup) vg);

			TextView dateText= (TextView) vg.findViewById(R.id.tvDate);
			TextView decText= (TextView) vg.findViewById(R.id.tvDec);
			TextView linkText=(TextView)vg.findViewById(R.id.tvLink);

			dateText.setText("تاریخ رویداد: "+date);
			decText.setText("توضیحات: "+description);
			linkText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens the stored link with whatever app handles ACTION_VIEW for the parsed
					// URI.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
					startActivity(i);
				}
			});
			((ImageView)vg.findViewById(R.id.date_info_icon)).setColorFilter(getContext().getResources().getColor(R.color.theme_color));
			((ImageView)vg.findViewById(R.id.dec_info_icon)).setColorFilter(getContext().getResources().getColor(R.color.theme_color));
			((ImageView)vg.findViewById(R.id.link_info_icon)).setColorFilter(getContext().getResources().getColor(R.color.theme_color));

			// The detail block goes below the headers, then 200 is added to the peek and the peek
			// height is recomputed.
			addCustomView(vg);
			addPeek(200);
			reloadPeekSize();


	}

	@Override
	public void onSheetStateChanged(int newState) {
		super.onSheetStateChanged(newState);

		if (eventId == -1 || position == null) {
			return;
		}

		// State 0 moves the map to the event at the current zoom. State 1 centers it above the
		// sheet with an offset of peekSize - 56 dp.
		if (newState == 0) {
			((MainActivity2) getActivity()).getMapView().moveToPosition(position, ((MainActivity2) getActivity()).getMapView().getZoom(), .5f);
		} else if (newState == 1) {
			centerMapAboveSheet(position, DimenUtils.dpToPx(getContext(), peekSize - 56), true);
		}
	}

	@Override
	public void resetActivityFlag() {
		super.resetActivityFlag();
		// Clears the float map's selection only when hosted by the main activity.
		if (isMainActivityHost()) {
			getFloatMapFragment().clearSelection();
		}
	}
}
