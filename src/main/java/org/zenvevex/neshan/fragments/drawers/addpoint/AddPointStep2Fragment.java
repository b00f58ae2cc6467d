/*
 * Map step where the user places one marker for the point being added. Choosing "next" copies the
 * marker's coordinates into AddPointActivity, optionally loads nearby points, and then, depending
 * on the activity's type and on whether nearby points exist, either moves the pager or submits.
 * Submitting requires a stored user; if there is none, a registration dialog is shown and the
 * point is submitted afterwards only if a user now exists. A successful save updates the point
 * through PointDao, marks it validated, queues an edit job, and normally finishes the activity
 * with the layer id and coordinates. pointLayer is the shared state: it stays null until a marker
 * exists, and the next button depends on it.
 */
package org.zenvevex.neshan.fragments.drawers.addpoint;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.MarkerItem;
import org.zenvevex.map.geometry.MapPoint;
import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.data.dao.PointDao;
import org.zenvevex.neshan.data.sender.JobManager;
import org.zenvevex.neshan.handler.ProfileManager;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.layers.DraggableMarkerLayer;
import org.zenvevex.neshan.map.MapIcons;
import org.zenvevex.neshan.tools.LocationTracker;
import org.zenvevex.neshan.tools.RegistrationDialog;
import org.talsario.core.MapPos;
import org.talsario.core.MapRange;
import org.talsario.layers.VectorLayer;
import org.talsario.styles.MarkerStyle;

public class AddPointStep2Fragment extends AddPointBaseFragment
{
	private Typeface typeface;

	private LinearLayout backLayout;
	private MapView map;
	/**
	 * Stays null until addPointMarker runs, either from the first map tap or from coordinates
	 * already held by the activity.
	 */
	private DraggableMarkerLayer pointLayer = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The typeface must exist before createView, which applies it to the labels.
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
		}
	}

	public String getStepTitle()
	{
		return getString(R.string.add_step_2_title);
	}

	private View createView(LayoutInflater inflater)
	{
		View view = inflater.inflate(R.layout.fragment_add_point_step_2, null);

		TextView nextTextView = (TextView) view.findViewById(R.id.nextTextView);
		TextView backTextView = (TextView) view.findViewById(R.id.backTextView);
		ImageView nextImageView = (ImageView) view.findViewById(R.id.nextImageView);
		ImageView backImageView = (ImageView) view.findViewById(R.id.backImageView);
		TextView hintTextView = (TextView) view.findViewById(R.id.hintTextView);
		LinearLayout nextLayout = (LinearLayout) view.findViewById(R.id.nextLinearLayout);
		backLayout = (LinearLayout) view.findViewById(R.id.backLinearLayout);
		map = (MapView) view.findViewById(R.id.map);

		hintTextView.setTypeface(typeface);
		nextTextView.setTypeface(typeface);
		backTextView.setTypeface(typeface);
		nextImageView.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
		backImageView.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

		// The back button is hidden for these point types
		switch (((AddPointActivity) getActivity()).getType())
		{
			case 2:
			case 3:
			case 4:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				backLayout.setVisibility(View.INVISIBLE);
				break;
			// All other types, including 12, keep the back button visible.
			default:
				backLayout.setVisibility(View.VISIBLE);
		}

		// For type 10 the next button becomes a submit button, matching the branch below where
		// type 10 submits directly.
		if (((AddPointActivity) getActivity()).getType() == 10)
		{
			nextImageView.setImageResource(R.drawable.ic_check);
			nextImageView.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
			nextTextView.setText(getString(R.string.submit));
		}

		nextLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Without a marker, the click only shows an error and stores no coordinates.
				if (pointLayer == null)
				{
					Toast.makeText(getActivity(), R.string.AddPoint_step2selectPointError, Toast.LENGTH_SHORT).show();

					return;
				}

				((AddPointActivity) getActivity()).setPointX(pointLayer.getPointA().getX());
				((AddPointActivity) getActivity()).setPointY(pointLayer.getPointA().getY());

				// Nearby points are reloaded for every type except 2, 3, 6, 7 and 10; for those
				// types getPoints() keeps whatever the activity already holds.
				if (((AddPointActivity) getActivity()).getType() != 2 &&
						((AddPointActivity) getActivity()).getType() != 3 &&
						((AddPointActivity) getActivity()).getType() != 10 &&
						((AddPointActivity) getActivity()).getType() != 6 &&
						((AddPointActivity) getActivity()).getType() != 7)
					((AddPointActivity) getActivity()).loadNearbyPoints();

				// If isDistanceValid() returns false, the coordinates are already stored but the
				// click neither navigates nor submits.
				if (((AddPointActivity) getActivity()).isDistanceValid())
				{
					// Types 8, 9 and 12, or any type with nearby points, move one index lower (for
					// example, to the nearby-points list). Otherwise type 10 submits, and the
					// other types jump two indexes lower, or submit when that would go below zero.
					// For example, from item 1 the result is 1 - 2 = -1, so the point is
					// submitted; from item 3 the pager goes to item 1.
					if (((AddPointActivity) getActivity()).getType() != 8 &&
							((AddPointActivity) getActivity()).getType() != 9 &&
							((AddPointActivity) getActivity()).getType() != 12 &&
							((AddPointActivity) getActivity()).getPoints().size() == 0)
					{
						if (((AddPointActivity) getActivity()).getType() == 10)
							checkLocationAndAdd();
						else
						if (((AddPointActivity) getActivity()).getViewPager().getCurrentItem() - 2 < 0)
							checkLocationAndAdd();
						else
							((AddPointActivity) getActivity()).getViewPager().setCurrentItem(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() - 2, true);
					}
					else
						((AddPointActivity) getActivity()).getViewPager().setCurrentItem(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() - 1, true);
				}
			}
		});

		// Back moves the pager one index higher, the opposite direction of "next".
		backLayout.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				((AddPointActivity) getActivity()).getViewPager().setCurrentItem(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() + 1, true);
			}
		});

		setupMap();

		// The view must be focusable and focused to receive the hardware BACK key in the listener
		// below.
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
						// On item getCount() - 1 the key is not consumed and is left to the activity. On
						// any other item it acts like the back button.
						if (((AddPointActivity) getActivity()).getViewPager().getCurrentItem() == ((AddPointActivity) getActivity()).getViewPager().getAdapter().getCount() - 1)
							return false;

						// Reuses the back button's handler so hardware BACK and the on-screen
						// button navigate the same way.
						backLayout.performClick();

						return true;
					}
				}

				return false;
			}
		});

		return view;
	}

	/**
	 * Submits at once when a user is stored. Otherwise the dialog's callback checks again, so
	 * closing the dialog without registering submits nothing.
	 */
	private void checkLocationAndAdd()
	{
		if (ProfileManager.hasStoredUser(getActivity()))
		{
			submitPoint();
		}
		else
		{
			RegistrationDialog dialog = new RegistrationDialog(getActivity(), new Runnable()
			{
				@Override
				public void run()
				{
					if (ProfileManager.hasStoredUser(getActivity()))
						submitPoint();
				}
			});
			dialog.show();
		}
	}

	private void setupMap()
	{
		map.getOptions().setZoomRange(new MapRange(0, 19));
		// The initial zoom is at least 14; for example, a saved activity zoom of 12 opens at 14.
		map.setFocusPosAndZoom(((AddPointActivity) getActivity()).getMapCenter(), Math.max(14, ((AddPointActivity) getActivity()).getMapZoom()), 0);
		map.setMapRotation(((AddPointActivity) getActivity()).getMapRotate(), 0);

		// -1 for both coordinates means no position has been chosen yet; only when both are -1
		// does the map jump to the current location.
		if (((AddPointActivity) getActivity()).getPointX() == -1 && ((AddPointActivity) getActivity()).getPointY() == -1)
		{
			if (LocationTracker.getInstance(getActivity(), MapView.BASE_PROJECTION).getPosition() != null)
			{
				// Below zoom 16.5 the map zooms to 16.5 over 0.6; otherwise it only pans over 0.4
				// and keeps the current zoom.
				if (((AddPointActivity) getActivity()).getMapZoom() < 16.5)
					map.setFocusPosAndZoom(LocationTracker.getInstance(getActivity(), MapView.BASE_PROJECTION).getPosition(), 16.5f, .6f);
				else
					map.setFocusPos(LocationTracker.getInstance(getActivity(), MapView.BASE_PROJECTION).getPosition(), .4f);
			}
		}
		else
		{
			addPointMarker(new MapPos(((AddPointActivity) getActivity()).getPointX(), ((AddPointActivity) getActivity()).getPointY()));

			map.setFocusPosAndZoom(new MapPos(((AddPointActivity) getActivity()).getPointX(), ((AddPointActivity) getActivity()).getPointY()), Math.max(16.5f, ((AddPointActivity) getActivity()).getMapZoom()), 0);
		}

		// Keep the parent from intercepting touches while the map is being dragged
		map.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				switch (motionEvent.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						view.getParent().requestDisallowInterceptTouchEvent(true);
						break;
					case MotionEvent.ACTION_UP:
						view.getParent().requestDisallowInterceptTouchEvent(false);
						break;
				}
				// The event is passed to the map's own handler and then reported as consumed, so
				// no other listener receives it.
				view.onTouchEvent(motionEvent);

				return true;
			}
		});

		// Only the first tap places a marker, because later taps find pointLayer set. Taps below
		// zoom 15 also zoom to 16.5 around the tapped spot.
		map.setOnTapListener(new MapView.OnTapListener()
		{
			@Override
			public boolean onTap(MapPos mapPos, MapView mapView)
			{
				if (pointLayer == null)
					addPointMarker(mapPos);

				if (mapView.getZoom() < 15)
					mapView.setFocusPosAndZoom(mapPos, 16.5f, .5f);

				return false;
			}
		});
	}

	/**
	 * Wraps a single marker in a new DraggableMarkerLayer and adds it to the map; the next button
	 * later reads the position back through getPointA(). Each call replaces pointLayer and adds
	 * another layer to the map, which is why callers run it only when no marker exists.
	 */
	private void addPointMarker(MapPos pos)
	{
		pointLayer = new DraggableMarkerLayer(map.getOptions().getBaseProjection());
		MarkerStyle style = MapIcons.createMarkerStyle(getResources(), R.drawable.ic_pointer, 10);
		MarkerItem markerItem = new MarkerItem(pos, style);
		markerItem.setMetaData("AB", 1);
		pointLayer.addItem(markerItem);
		VectorLayer layer = new VectorLayer(pointLayer);
		map.getLayers().add(layer);
	}

	/**
	 * savePoint returns 0 on failure, and then nothing else happens, not even a message. On
	 * success, an edit job is queued with the saved id and the activity's point id. Unless the
	 * "isFirstTime" preference is true, the activity returns RESULT_OK with layer_id, x and y and
	 * finishes. The success toast is shown in both cases.
	 */
	private void submitPoint()
	{
		int result = savePoint();

		if (result > 0)
		{
			JobManager.getInstance(getActivity()).editPointJob(result, ((AddPointActivity) getActivity()).getPointId());

			if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("isFirstTime", false))
			{
				Intent data = new Intent();

				data.putExtra("layer_id", ((AddPointActivity) getActivity()).getLayerId());
				data.putExtra("x", ((AddPointActivity) getActivity()).getPointX());
				data.putExtra("y", ((AddPointActivity) getActivity()).getPointY());

				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			}

			Toast.makeText(getActivity(), R.string.point_successfully_added, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Writes the chosen coordinates to the point through refreshPoint, uses the returned int as
	 * the id passed to setValidated and to the caller, and turns any exception into 0.
	 */
	private int savePoint()
	{
		try
		{
			MapPoint point = new MapPoint(((AddPointActivity) getActivity()).getPointX(), ((AddPointActivity) getActivity()).getPointY());
			PointDao dao = new PointDao(getActivity());

			int result = dao.refreshPoint(((AddPointActivity) getActivity()).getPointId(), point, null);
			dao.setValidated(result, 1);

			return result;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return 0;
	}
}
