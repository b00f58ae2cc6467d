/*
 * Shows a simple event (title, description and icon resource) in a fixed-size bottom sheet and
 * centers the map on its position. onCreateView binds views, applies fonts, hides the host menu
 * and fills the views from arguments. setEvent refills the same views for another event without
 * recreating the fragment. Both paths end in updatePosition.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.BaseBottomSheetFragment;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.util.DimenUtils;
import org.zenvevex.neshan.util.FontManager;
import org.talsario.core.MapPos;

public class EventDetailFragment extends BaseBottomSheetFragment {

	/**
	 * Sheet height in dp used for centering. FIRST_PEEK_HEIGHT keeps the value from class
	 * initialization.
	 */
	public static int baseSize = 115;
	public static final float FIRST_PEEK_HEIGHT = baseSize;

	private TextView titleView;
	private TextView descriptionView;
	private ImageView iconView;

	private MapPos position;

	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
		View root = inf.inflate(R.layout.fragment_detail_event, container, false);

		bindViews(root);

		initMenu(root);

		loadArguments();

		// Clears the host's pending-detail flag only when the host is MainActivity2.
		if (getActivity() != null && getActivity() instanceof MainActivity2)
			((MainActivity2) getActivity()).detailRequestPending = false;

		return root;
	}

	private void loadArguments() {
		titleView.setText(getArguments().getString("title"));
		descriptionView.setText(getArguments().getString("description"));
		// "icon" holds a drawable resource id. x and y default to 0.0 when they are absent.
		iconView.setImageResource(getArguments().getInt("icon"));
		position = new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y"));

		updatePosition();
	}

	private void initMenu(View root) {
		FontManager.applyFontToViews(getActivity(), (ViewGroup) root);

		// hide menu
		((MainActivity2) getActivity()).handleIntent(new Intent("HIDE_MENU"));
	}

	private void bindViews(View root) {
		titleView = (TextView) root.findViewById(R.id.tvTitle);
		descriptionView = (TextView) root.findViewById(R.id.tvDescription);
		iconView = (ImageView) root.findViewById(R.id.ivIcon);
	}

	public MapPos getPosition() {
		return position;
	}

	/**
	 * Requires onCreateView to have run, because it writes into the views bound there.
	 */
	public void setEvent(String title, String description, int icon, MapPos position) {
		titleView.setText(title);
		descriptionView.setText(description);
		iconView.setImageResource(icon);

		this.position = position;

		updatePosition();
	}

	/**
	 * Leaves room for the sheet: 115 - 56 gives an offset of 59 dp.
	 */
	public void updatePosition() {
		centerMapAboveSheet(position, DimenUtils.dpToPx(getContext(), baseSize - 56), false);
	}
}
