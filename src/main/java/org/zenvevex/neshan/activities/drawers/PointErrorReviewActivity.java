/*
 * Shows a pager of reported point errors for the user to judge, one PointReviewFragment per entry,
 * and puts the current entry's point on the map with its title, category and icon. The list comes
 * from the "entity_list" intent extra, and the pager opens on its last entry. Each page change
 * redraws the point, resets the arrows and may ask the server for another page, whose items go in
 * front of the list. Accept, Reject and Don't Know send a verdict, drop the entry and rebuild the
 * pager. The activity closes when no entries are left.
 */
package org.zenvevex.neshan.activities.drawers;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.MarkerDataSource;
import org.zenvevex.neshan.fragments.drawers.PointReviewFragment;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.handler.NotificationHelper;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.MapIcons;
import org.zenvevex.neshan.map.markers.PoiItem;
import org.zenvevex.neshan.model2.PointError;
import org.zenvevex.neshan.tools.LocationTracker;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.util.FontManager;
import org.talsario.core.MapPos;
import org.talsario.graphics.Color;
import org.talsario.layers.VectorLayer;
import org.talsario.styles.MarkerStyle;
import org.talsario.styles.MarkerStyleBuilder;
import org.talsario.utils.BitmapUtils;
import org.talsario.vectorelements.Marker;

public class PointErrorReviewActivity extends AppCompatActivity
{
	private ViewPager pager;

	private TextView titleView;

	private TextView categoryView;

	private ImageView iconView;

	private ImageButton nextButton;

	private ImageButton prevButton;

	private Button acceptButton;

	private Button rejectButton;

	private Button dontKnowButton;

	private ProgressBar progressBar;

	/**
	 * Page position that starts a request for the next page of point errors.
	 */
	private int preloadThreshold = 8;

	/**
	 * Lets loadMore start only one request at a time. It is set when a request starts or when the
	 * intent list is accepted, and cleared only when a response adds at least one item.
	 */
	private boolean loadingMore = false;

	/**
	 * Increased before each request, so the first page asked for is 1.
	 */
	private int pageNumber = 0;

	/**
	 * Location sent with page requests. Taken from the intent, or from the location tracker when
	 * either coordinate is zero.
	 */
	private double posX = 0;

	private double posY = 0;

	/**
	 * Holds the one marker for the current point. It and its vector layer are created on first use
	 * in showPointOnMap.
	 */
	private MarkerDataSource pointLayer = null;

	private MapView mapView;

	private List<PointError> reviewEntities;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_point_error_review);

		// bindViews must run first, because it creates the empty reviewEntities list that
		// readIntentExtras and the listeners expect.
		bindViews();
		configureButtons();
		readIntentExtras();
		setupNavigation();
	}

	private void setupNavigation()
	{
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Moves forward only when not already on the last page. After the move the back
				// arrow can be used again.
				if (pager.getCurrentItem() < pager.getAdapter().getCount() - 1)
				{
					pager.setCurrentItem(pager.getCurrentItem() + 1);
					prevButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
					prevButton.setVisibility(View.VISIBLE);
				}
				// Checked after the move, so the forward arrow hides as soon as the last page is
				// reached.
				if (pager.getCurrentItem() == pager.getAdapter().getCount() - 1)
				{
					nextButton.setVisibility(View.INVISIBLE);
				}
				else
				{
					nextButton.setVisibility(View.VISIBLE);
				}
			}
		});

		prevButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Mirrors the forward handler: steps back only above page 0, and hides the back
				// arrow once page 0 is reached.
				if (pager.getCurrentItem() > 0)
				{
					pager.setCurrentItem(pager.getCurrentItem() - 1);
					nextButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
					nextButton.setVisibility(View.VISIBLE);
				}
				if (pager.getCurrentItem() == 0)
				{
					prevButton.setVisibility(View.INVISIBLE);
				}
				else
				{
					prevButton.setVisibility(View.VISIBLE);
				}
			}
		});
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				showPoint(position);
				updateNavigationArrows();
				loadMore(position);
			}

			// Requests the next page of point errors once the threshold page is selected
			private void loadMore(int position)
			{
				// Fires only when position equals the threshold exactly, not for any position past
				// it.
				if (position == preloadThreshold)
				{
					if (!loadingMore)
					{
						loadingMore = true;
						pageNumber++;
						ServiceFactory.getNeshanService().getPointErrors(AppHelper.getLoginToken(getBaseContext()),pageNumber,posX,posY).enqueue(new Callback<List<PointError>>()
						{
							@Override
							public void onResponse(Call<List<PointError>> call, Response<List<PointError>> response)
							{
								if (response != null && response.body() != null)
								{
									// New items go to the front; the current page is shifted so it stays in view
									int oldSize = reviewEntities.size();
									for (PointError item : response.body())
									{
										reviewEntities.add(0, item);
									}
									if (reviewEntities.size() > oldSize)
									{
										loadingMore = false;
										pager.getAdapter().notifyDataSetChanged();
										// The current index is shifted by the number of new items,
										// so the same entity stays in view. For example, page 8
										// with 5 new items becomes page 13. Items are inserted one
										// at a time at index 0, so the response ends up in front
										// in reverse order.
										pager.setCurrentItem(response.body().size() + pager.getCurrentItem(), false);
									}
								}

							}

							@Override
							public void onFailure(Call<List<PointError>> call, Throwable t)
							{
								t.printStackTrace();
							}
						});
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}
		});
		acceptButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				submitReview(ReviewAction.Accept.name());
			}
		});
		rejectButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				submitReview(ReviewAction.Reject.name());
			}
		});
		dontKnowButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				submitReview(ReviewAction.DontKnow.name());
			}
		});
	}

	private void submitReview(String reviewAction)
	{
		// An empty list means there is nothing to judge, so the activity just closes.
		if (reviewEntities.size() > 0)
		{
			int currentIndex = pager.getCurrentItem();
			// The verdict is sent as the enum constant's name. The reply and any failure are
			// ignored, and the entry is removed locally either way.
			ServiceFactory.getNeshanService().setPointErrorValidation(reviewEntities.get(currentIndex).pointErrorId, AppHelper.getLoginToken(getBaseContext()), reviewAction).enqueue(new Callback<Boolean>()
			{
				@Override
				public void onResponse(Call<Boolean> call, Response<Boolean> response)
				{
				}

				@Override
				public void onFailure(Call<Boolean> call, Throwable t)
				{
				}
			});

			reviewEntities.remove(currentIndex);
			// After removal, the view moves one page back unless it was on page 0. Removing page 2
			// of 3 shows the new page 1. Removing page 0 shows the entry that followed it, now at
			// index 0.
			if (currentIndex > 0)
				currentIndex--;
			if (reviewEntities.size() > 0)
			{
				// A fresh adapter is set instead of calling notifyDataSetChanged. By default,
				// FragmentPagerAdapter reports every position as unchanged, so the pager would
				// keep its old pages.
				ReviewPagerAdapter adapter = new ReviewPagerAdapter(getSupportFragmentManager(), reviewEntities);
				pager.setAdapter(null);
				pager.setAdapter(adapter);
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				pager.setCurrentItem(currentIndex);
				showPoint(currentIndex);
				updateNavigationArrows();
			}
			else
			{
				Toast.makeText(this, R.string.review_tnx_for_taking_part, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
		else
			finish();
	}

	private void readIntentExtras()
	{
		pager.setOffscreenPageLimit(1);

		posX = getIntent().getDoubleExtra("X", 0);
		posY = getIntent().getDoubleExtra("Y", 0);

		// A zero in either coordinate counts as "not given", and the tracker's position is used if
		// it has one.
		if (posX == 0 || posY == 0)
		{
			LocationTracker tracker = LocationTracker.getInstance(this, MapView.projection);
			tracker.start();
			MapPos startLocation = tracker.getPosition();
			if (startLocation != null)
			{
				posX = startLocation.getX();
				posY = startLocation.getY();
			}
		}
		// With no "entity_list" extra, nothing is shown and the progress bar stays visible.
		if (getIntent().hasExtra("entity_list"))
		{
			NotificationHelper.cancelNotification(this, 50);
			ArrayList<PointError> list = getIntent().getParcelableArrayListExtra("entity_list");
			// A null list leaves reviewEntities as the empty list from bindViews. The size check
			// below then closes the activity.
			if (list != null)
			{
				reviewEntities = list;
				loadingMore = true;
			}
			if (reviewEntities.size() > 0)
			{
				progressBar.setVisibility(View.GONE);
				showReviewPager();
			}
			else
				finish();
		}
	}

	private void showReviewPager()
	{
		ReviewPagerAdapter adapter = new ReviewPagerAdapter(getSupportFragmentManager(), reviewEntities);
		pager.setAdapter(adapter);
		// The pager opens on the last entry, which is why configureButtons hides the forward arrow
		// at start.
		pager.setCurrentItem(reviewEntities.size() - 1, false);
		showPoint(reviewEntities.size() - 1);
		updateNavigationArrows();
	}

	private void updateNavigationArrows()
	{
		// Both arrows are hidden first, then each is shown only if a page exists in its direction.
		// A single page shows neither.
		prevButton.setVisibility(View.INVISIBLE);
		nextButton.setVisibility(View.INVISIBLE);
		if (pager.getCurrentItem() != 0)
			prevButton.setVisibility(View.VISIBLE);
		if (pager.getCurrentItem() != (pager.getAdapter().getCount() - 1))
			nextButton.setVisibility(View.VISIBLE);
	}

	private void showPoint(int index)
	{
		try
		{
			// Point details are looked up by the entry's pointId. Without a result, the labels are
			// hidden and the generic marker drawable is shown.
			PoiItem poi = MapIcons.loadPointsByServer(getBaseContext(), reviewEntities.get(index).pointId);
			if (poi != null)
			{
				showPointOnMap(poi);
				if (poi.getTitle() != null)
				{
					titleView.setVisibility(View.VISIBLE);
					titleView.setText(poi.getTitle());
				}
				else
					titleView.setVisibility(View.GONE);
				if (poi.getCategory() != null)
				{
					categoryView.setVisibility(View.VISIBLE);
					categoryView.setText(poi.getCategory());
				}
				else
					categoryView.setVisibility(View.GONE);
				iconView.setImageDrawable(MapIcons.getIcon(getBaseContext(), poi.getIconType()));
			}
			else
			{
				titleView.setVisibility(View.GONE);
				categoryView.setVisibility(View.GONE);
				iconView.setImageDrawable(getResources().getDrawable(R.drawable.marker));
			}
		}
		catch (Exception e)
		{
			// Any exception is only printed, so the views keep what the previous point showed.
			e.printStackTrace();
		}
	}

	private void configureButtons()
	{
		FontManager.applyFont(this);
		acceptButton.getBackground().setColorFilter(getResources().getColor(R.color.validatation_green), PorterDuff.Mode.SRC_ATOP);
		rejectButton.getBackground().setColorFilter(getResources().getColor(R.color.validatation_red), PorterDuff.Mode.SRC_ATOP);
		dontKnowButton.getBackground().setColorFilter(getResources().getColor(R.color.deep_gray), PorterDuff.Mode.SRC_ATOP);
		// Hidden from the start because the pager first shows the last page.
		nextButton.setVisibility(View.INVISIBLE);
	}

	private void bindViews()
	{
		mapView = (MapView) findViewById(R.id.map);
		pager = (ViewPager) findViewById(R.id.vpMain);
		titleView = (TextView) findViewById(R.id.tvTitle);
		categoryView = (TextView) findViewById(R.id.tvCategory);
		iconView = (ImageView) findViewById(R.id.ivIcon);
		nextButton = (ImageButton) findViewById(R.id.ibRight);
		prevButton = (ImageButton) findViewById(R.id.ibLeft);
		acceptButton = (Button) findViewById(R.id.btnAccept);
		rejectButton = (Button) findViewById(R.id.btnReject);
		dontKnowButton = (Button) findViewById(R.id.btnDoNotKnow);
		progressBar = (ProgressBar) findViewById(R.id.pBar);
		reviewEntities = new ArrayList<>();
	}

	private void showPointOnMap(PoiItem poi)
	{
		if (pointLayer == null)
		{
			pointLayer = new MarkerDataSource(MapView.projection);
			VectorLayer layer = new VectorLayer(pointLayer);
			mapView.getLayers().add(layer);
		}
		// Clears earlier markers, so only the current point is drawn.
		pointLayer.removeAll();
		// The icon drawable is cast to BitmapDrawable to get the bitmap the marker style needs.
		pointLayer.add(new Marker(poi.getPosition(), buildMarkerStyle(((BitmapDrawable) MapIcons.getIcon(this, poi.getIconType())).getBitmap())));
		// Below zoom 15 the map zooms to 16 on the point. Otherwise it only pans there and keeps
		// the user's zoom.
		if (mapView.getZoom() < 15)
			mapView.setFocusPosAndZoom(poi.getPosition(), 16f, 0.5f);
		else
			mapView.setFocusPos(poi.getPosition(), 0.5f);

		pointLayer.notifyChanged();
	}

	private MarkerStyle buildMarkerStyle(Bitmap image)
	{
		MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
		markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(image));
		markerStyleBuilder.setSize(15f);
		// Keeps the marker visible even when it overlaps other map labels.
		markerStyleBuilder.setHideIfOverlapped(false);
		// Tints the icon white at alpha 200 of 255.
		markerStyleBuilder.setColor(new Color(android.graphics.Color.argb(200, 255, 255, 255)));
		markerStyleBuilder.setPlacementPriority(2);
		return markerStyleBuilder.buildStyle();
	}


	public class ReviewPagerAdapter extends FragmentPagerAdapter
	{
		/**
		 * Shares the activity's list rather than copying it, so items added by loadMore show up
		 * after notifyDataSetChanged.
		 */
		private final List<PointError> reviews;

		public ReviewPagerAdapter(FragmentManager fm, List<PointError> reviews)
		{
			super(fm);
			this.reviews = reviews;
		}

		@Override
		public Fragment getItem(int position)
		{
			Fragment fragment = new PointReviewFragment();
			Bundle b = new Bundle();
			b.putString("description", reviews.get(position).description);
			// The error type is passed as its ordinal, so the receiving fragment depends on the
			// enum's constant order.
			b.putInt("status", reviews.get(position).errorType.ordinal());
			b.putString("imageURL", reviews.get(position).imageURL);
			b.putInt("pointID", reviews.get(position).pointId);
			fragment.setArguments(b);
			return fragment;
		}

		@Override
		public int getCount()
		{
			return reviews.size();
		}

		@Override
		public long getItemId(int position)
		{
			// FragmentPagerAdapter keys its cached fragments by this id, so each page is tied to a
			// point error id rather than a list position.
			return reviews.get(position).pointErrorId;
		}
	}

	/**
	 * Each constant's name() is the verdict string sent to the server, so renaming a constant
	 * changes what is sent.
	 */
	public enum ReviewAction
	{
		Accept,
		Reject,
		DontKnow
	}
}
