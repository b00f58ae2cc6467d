/*
 * Shows the nearby points that AddPointActivity collected, in a RecyclerView backed by
 * SearchResultAdapter. items is filled from getPoints() when the view is built and refilled each
 * time the page becomes visible, so points loaded in the map step appear here; the list is hidden
 * whenever the page is not visible. "Next" moves the pager one index lower and "back" one index
 * higher. Hardware BACK acts as "back" except on the pager's last item.
 */
package org.zenvevex.neshan.fragments.drawers.addpoint;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.search.ui.SearchResultAdapter;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.markers.PoiItem;

public class AddPointStep3Fragment extends AddPointBaseFragment
{
	private Typeface typeface;

	private LinearLayout backLayout;
	/**
	 * items is given to the adapter once and afterwards changed only in place, each time followed
	 * by notifyDataSetChanged.
	 */
	private ArrayList<PoiItem> items;
	private RecyclerView recyclerView;
	private SearchResultAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		typeface = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.font_path));

		return createView(inflater);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser)
		{
			if (getActivity() != null && isAdded() && getActivity() instanceof AddPointActivity)
				if (((AddPointActivity) getActivity()).getToolbar() != null)
					((AddPointActivity) getActivity()).getToolbar().setTitle(getStepTitle());

			// adapter is null until createView runs; a visibility call before that skips the
			// refresh, and items is filled during view creation instead.
			if (adapter != null)
			{
				recyclerView.setVisibility(View.VISIBLE);
				// Clearing before adding keeps repeated visits from duplicating entries; an empty
				// getPoints() leaves an empty list.
				items.clear();
				items.addAll(((AddPointActivity) getActivity()).getPoints());
				adapter.notifyDataSetChanged();
			}
		}
		else
		{
			// recyclerView is null before the view exists, so the hide is skipped in that case.
			if (recyclerView != null)
				recyclerView.setVisibility(View.INVISIBLE);
		}
	}

	public String getStepTitle()
	{
		return getString(R.string.add_step_3_title);
	}

	private View createView(LayoutInflater inflater)
	{
		View view = inflater.inflate(R.layout.fragment_add_point_step_3, null);

		TextView nextTextView = (TextView) view.findViewById(R.id.nextTextView);
		TextView backTextView = (TextView) view.findViewById(R.id.backTextView);
		ImageView nextImageView = (ImageView) view.findViewById(R.id.nextImageView);
		ImageView backImageView = (ImageView) view.findViewById(R.id.backImageView);
		TextView hintTextView = (TextView) view.findViewById(R.id.hintTextView);
		TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
		LinearLayout nextLayout = (LinearLayout) view.findViewById(R.id.nextLinearLayout);
		backLayout = (LinearLayout) view.findViewById(R.id.backLinearLayout);
		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
		ImageView erorImageView = (ImageView) view.findViewById(R.id.errorImageView);
		TextView errorTextView = (TextView) view.findViewById(R.id.errorTextView);

		hintTextView.setTypeface(typeface);
		errorTextView.setTypeface(typeface);
		nextTextView.setTypeface(typeface);
		backTextView.setTypeface(typeface);
		titleTextView.setTypeface(typeface);
		nextImageView.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
		backImageView.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
		erorImageView.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

		// "Next" moves one index lower, the same direction the other steps use to advance.
		nextLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				((AddPointActivity) getActivity()).getViewPager().setCurrentItem(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() - 1, true);
			}
		});

		// "Back" moves one index higher.
		backLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				((AddPointActivity) getActivity()).getViewPager().setCurrentItem(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() + 1, true);
			}
		});

		// Initial contents for the adapter; later refreshes happen when the page becomes visible.
		items = new ArrayList<>();
		items.addAll(((AddPointActivity) getActivity()).getPoints());

		adapter = new SearchResultAdapter(getActivity(), items);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setAdapter(adapter);

		// Focus is needed so the key listener below receives the hardware BACK key.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
			{
				if (keyEvent.getAction() == KeyEvent.ACTION_UP)
				{
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						// On item getCount() - 1 BACK is passed through unconsumed. On any other item it
						// behaves like the back button.
						if (((AddPointActivity) getActivity()).getViewPager().getCurrentItem() == ((AddPointActivity) getActivity()).getViewPager().getAdapter().getCount() - 1)
							return false;

						// Reuses the back button's handler so both back actions navigate the same
						// way.
						backLayout.performClick();

						return true;
					}
				}

				return false;
			}
		});

		return view;
	}
}
