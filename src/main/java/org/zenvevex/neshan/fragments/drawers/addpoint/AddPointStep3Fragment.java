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

/**
 * Third step: lists the nearby points held by the activity. Next moves the pager one item down and
 * back moves it one item up.
 */
public class AddPointStep3Fragment extends AddPointBaseFragment
{
	private Typeface typeface;

	private LinearLayout backLayout;
	/**
	 * The adapter is given this same list, so it is refilled in place rather than replaced.
	 */
	private ArrayList<PoiItem> items;
	private RecyclerView recyclerView;
	private SearchResultAdapter adapter;

	@Override
	public void a(Bundle savedInstanceState)
	{
		super.a(savedInstanceState);
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		typeface = Typeface.createFromAsset(q().getAssets(), q().getResources().getString(R.string.font_path));

		return createView(inflater);
	}

	@Override
	public void f(boolean isVisibleToUser)
	{
		super.f(isVisibleToUser);

		if (isVisibleToUser)
		{
			if (q() != null && w() && q() instanceof AddPointActivity)
				if (((AddPointActivity) q()).getToolbar() != null)
					((AddPointActivity) q()).getToolbar().setTitle(getStepTitle());

			// Reloaded each time the step becomes visible, because step 2 may have changed the
			// nearby points after this view was built.
			recyclerView.setVisibility(View.VISIBLE);
			items.clear();
			items.addAll(((AddPointActivity) q()).getPoints());
			adapter.notifyDataSetChanged();
		}
		else
		{
			// Hide calls can arrive before the view exists, so the null check is needed here.
			if (recyclerView != null)
				recyclerView.setVisibility(View.INVISIBLE);
		}
	}

	public String getStepTitle()
	{
		return a(R.string.add_step_3_title);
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
		nextImageView.setColorFilter(r().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
		backImageView.setColorFilter(r().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
		erorImageView.setColorFilter(r().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

		nextLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				((AddPointActivity) q()).getViewPager().a(((AddPointActivity) q()).getViewPager().getCurrentItem() - 1, true);
			}
		});

		backLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				((AddPointActivity) q()).getViewPager().a(((AddPointActivity) q()).getViewPager().getCurrentItem() + 1, true);
			}
		});

		// Seeded when the view is built and refreshed whenever the step is shown.
		items = new ArrayList<>();
		items.addAll(((AddPointActivity) q()).getPoints());

		adapter = new SearchResultAdapter(q(), items);
		recyclerView.setLayoutManager(new LinearLayoutManager(q()));
		recyclerView.setAdapter(adapter);

		// Focus is needed for the key listener to receive BACK.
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
						// On item b() - 1 BACK is passed through unconsumed. On any other item it
						// behaves like the back button.
						if (((AddPointActivity) q()).getViewPager().getCurrentItem() == ((AddPointActivity) q()).getViewPager().getAdapter().b() - 1)
							return false;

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
