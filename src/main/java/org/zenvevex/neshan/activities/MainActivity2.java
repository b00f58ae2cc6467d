/*
 * Hosts the main map screen: it wires the header and footer buttons and keeps a stack of overlay
 * fragments that are added into the flOver container above the map fragment. Search, nearby,
 * routing and detail sheets go through showFragment, which empties the stack first, or
 * pushFragment, which hides what is there and adds a new top. Back presses and dispatched intents
 * reach the top fragment before the activity acts on them. Pushing hides the header, footer and
 * map controls and locks the drawers, while clearing the stack restores them and wipes pins and
 * overlays from the map fragment. Many methods call getMapFragment() without a null check, so
 * setMapFragment must have run before them.
 */
package org.zenvevex.neshan.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.onesignal.OneSignal;
import com.vividsolutions.jts.geom.Geometry;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.NeshanConfig;
import org.zenvevex.neshan.activities.drawers.PointErrorReviewActivity;
import org.zenvevex.neshan.activities.drawers.PointSubmissionActivity;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.core.BaseActivity;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.core.NeshanFragment;
import org.zenvevex.neshan.actions.ActionFactory;
import org.zenvevex.neshan.data.profile.ProfileSyncer;
import org.zenvevex.neshan.data.sender.JobManager;
import org.zenvevex.neshan.fragments.FloatFragment.FloatBottomSheetFragment;
import org.zenvevex.neshan.fragments.FloatFragment.FloatMapFragment;
import org.zenvevex.neshan.fragments.FloatFragment.FloatMessageFragment;
import org.zenvevex.neshan.fragments.FloatFragment.FloatNavigatorFragment;
import org.zenvevex.neshan.fragments.FloatFragment.FloatNearbyFragment;
import org.zenvevex.neshan.fragments.FloatFragment.FloatRoutingFragment;
import org.zenvevex.neshan.fragments.FloatFragment.FloatSearchFragment;
import org.zenvevex.neshan.fragments.FloatFragment.helper.FragmentArgs;
import org.zenvevex.neshan.fragments.drawers.RightDrawerFragment4;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.handler.IntentLauncher;
import org.zenvevex.neshan.handler.NavigatorServiceResolver;
import org.zenvevex.neshan.handler.OptionDialog;
import org.zenvevex.neshan.handler.PluginManager;
import org.zenvevex.neshan.handler.RouteCache;
import org.zenvevex.neshan.handler.WhatsNewDialog;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.MapIcons;
import org.zenvevex.neshan.geometry.GeometryType;
import org.zenvevex.neshan.geometry.MapFeature;
import org.zenvevex.neshan.layers.LayerManager;
import org.zenvevex.neshan.map.markers.BusLineLayer;
import org.zenvevex.neshan.map.markers.PoiItem;
import org.zenvevex.neshan.model.core.LayerItem;
import org.zenvevex.neshan.notification.NotificationStore;
import org.zenvevex.neshan.services.JobSendingService;
import org.zenvevex.neshan.services.PackHandlerService;
import org.zenvevex.neshan.services.PingService;
import org.zenvevex.neshan.tools.ScreenId;
import org.zenvevex.neshan.tools.ShakeDetector;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.tools.net.ApiClient;
import org.zenvevex.neshan.util.FontManager;
import org.zenvevex.neshan.util.NearbyPointFinder;
import org.zenvevex.neshan.util.PreferenceStore;
import org.zenvevex.neshan.util.StringUtils;
import org.talsario.core.MapPos;
import org.talsario.core.MapRange;

public class MainActivity2 extends BaseActivity
{
	private DrawerLayout drawerLayout;
	private ImageButton leftMenuButton;
	private ImageButton voiceSearchButton;
	private TextView searchTextView;
	private TextView nearbyTextView;
	private TextView routingTextView;
	private TextView navigatorTextView;
	private TextView rightMenuTextView;
	private TextView publicTransportTextView;
	private View viewNearby;
	private View viewRouting;
	private View viewNavigator;
	private View viewRightMenu;
	private View viewPublicTransport;
	private View viewHeader;
	private View viewFooter;
	private FloatMapFragment mapFragment;
	private RightDrawerFragment4 rightDrawerFragment;
	private View viewNotification;
	private BroadcastReceiver connectivityReceiver;
	private ConnectivityManager.NetworkCallback networkCallback;
	/**
	 * Set true by clearFragmentStack and set back to false at the end of pushFragment. While it is
	 * true, pushFragment skips its bottom-sheet and duplicate-tag cleanup, because showFragment
	 * has just emptied the stack.
	 */
	private boolean transitioning = false;
	/**
	 * Makes the offline-addon promo dialog appear only once per activity instance. Later offline
	 * routing attempts get the no-internet dialog or a toast instead.
	 */
	private boolean routingDialogShown = false;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private ShakeDetector shakeListener;
	/**
	 * Overlay fragments in push order, with the visible one on top. popFragment, closeBottomSheets
	 * and clearFragmentStack remove entries from both this stack and the fragment manager so the
	 * two stay in step.
	 */
	private Stack<android.support.v4.app.Fragment> fragmentStack;
	private LayerItem currentLayer;
	private View viewLoading;
	/**
	 * Set in onActivityResult for request code 5100 and consumed in onResume, which shows the
	 * point one second later.
	 */
	private boolean pendingPointShow = false;
	private int pendingPointId;
	/**
	 * Set together with pendingPersonTitle and pendingPlayerId for request code 8035 and consumed
	 * in onResume.
	 */
	private boolean pendingPersonShow;
	/**
	 * Each show*Detail method returns at once while this is true and sets it before opening or
	 * reusing a sheet. Nothing in this class sets it back to false, so another detail request is
	 * ignored until something outside resets it.
	 */
	public boolean detailRequestPending = false;
	private int pendingPlayerId;
	private String pendingPersonTitle;
	private Toast exitToast;
	/**
	 * Time of the back press that showed the exit toast. A second press within 2500 ms finishes
	 * the activity.
	 */
	private long lastBackPressTime;
	/**
	 * Set in initListeners when the routing_types array is empty. updateRoutingVisibility then
	 * leaves both the routing and navigator buttons as they are.
	 */
	private boolean routingDisabled = false;

	/**
	 * Number of overlay fragments currently stacked. Zero means the bare map with header and
	 * footer visible.
	 */
	public int getStackSize()
	{
		return fragmentStack.size();
	}

	@Override
	protected void initData()
	{
		// The routing and navigator buttons share one handler, and both open the routing screen
		// with no endpoints.
		View.OnClickListener clickListener = view -> onRoutingOrNavigatorClick(view);
		viewRouting.setOnClickListener(clickListener);
		viewNavigator.setOnClickListener(clickListener);

		searchTextView.setOnClickListener(view -> openSearch(view));

		viewNearby.setOnClickListener(view -> openNearby(view));

		viewRightMenu.setOnClickListener(view -> openRightDrawer(view));

		leftMenuButton.setOnClickListener(view -> openLeftDrawer(view));

		voiceSearchButton.setOnClickListener(view -> openVoiceSearch(view));

		// Opens the same nearby list as the nearby button, but with the transport flag set to
		// true.
		viewPublicTransport.setOnClickListener(this::openNearbyFromTransport);
	}

	/**
	 * Refreshes which of the routing and navigator buttons is visible, then replaces the stack
	 * with an empty routing fragment. A running navigator is not stopped, because the last
	 * argument is false.
	 */
	private void onRoutingOrNavigatorClick(View view)
	{
		updateRoutingVisibility();
		openRouting(null, null, null, null, false, false, false);
	}

	private void openSearch(View view)
	{
		showFragment(new FloatSearchFragment(), FragmentArgs.defaultSearchBundle(), "search");
	}

	private void openNearby(View view)
	{
		// Centres nearby results on the map's current focus and replaces the stack instead of
		// pushing onto it.
		openNearbyAt(getMapView().getFocusPos(), false, false);
	}

	private void openRightDrawer(View view)
	{
		// 5 and 3 are the values of Gravity.RIGHT and Gravity.LEFT. Opening one drawer closes the
		// other, so at most one is open.
		drawerLayout.openDrawer(5);
		drawerLayout.closeDrawer(3);
	}

	private void openLeftDrawer(View view)
	{
		drawerLayout.openDrawer(3);
		drawerLayout.closeDrawer(5);
	}

	private void openVoiceSearch(View view)
	{
		// Uses the same search fragment as openSearch, but with the bundle from
		// speechSearchBundle(true) instead of the default search bundle.
		showFragment(new FloatSearchFragment(), FragmentArgs.speechSearchBundle(true), "search");
	}

	private void openNearbyFromTransport(View view)
	{
		openNearbyAt(getMapView().getFocusPos(), false, true);
	}

	@Override
	protected void initListeners()
	{
		checkAppVersion();
		initSensors();
		// View intents with web or geo schemes call getMapFragment().handleIntent, so the map
		// fragment must already be set at this point.
		handleLaunchIntent(this.getIntent());
		IntentLauncher.startUserInfoService(this, true);
		checkNewPoints();
		PluginManager.downloadPluginList(this, null);
		new UpdateCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// An empty routing_types resource array hides the routing button for good. recycle()
		// releases the TypedArray once its length has been read.
		TypedArray busLines = getResources().obtainTypedArray(R.array.routing_types);
		if (busLines.length() == 0)
		{
			viewRouting.setVisibility(View.GONE);
			routingDisabled = true;
		}
		busLines.recycle();

		setNightMode();
	}

	private void setNightMode()
	{
		if (!NavigatorServiceResolver.isNavigatorRunning(this))
		{
			// The default centre is stored in map projection. Converting it to WGS84 gives Y as
			// latitude and X as longitude, which is the order the Location constructor receives.
			MapPos center = MapView.projection.toWgs84(NeshanConfig.defaultCenter);
			com.luckycatlabs.sunrisesunset.dto.Location location = new com.luckycatlabs.sunrisesunset.dto.Location(center.getY(), center.getX());
			// Sunrise and sunset are computed for a fixed GMT+3:30 offset rather than the device
			// time zone.
			com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator calculator = new com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator(location, TimeZone.getTimeZone("GMT+3:30"));
			Calendar now = Calendar.getInstance();
			Calendar sunrise = calculator.getOfficialSunriseCalendarForDate(now);
			Calendar sunset = calculator.getOfficialSunsetCalendarForDate(now);
			// Stores nightMode true when the current time is outside the sunrise–sunset window.
			// For example, with sunrise 06:10 and sunset 17:40, 12:00 stores false and 19:00
			// stores true.
			PreferenceStore.getInstance(this).putBoolean(ScreenId.Navigator, "nightMode",
					now.after(sunrise) && now.before(sunset) ? false : true);

		}
	}

	@Override
	protected void initViews()
	{
		int color = getResources().getColor(R.color.theme_color);
		// mutate() gives each view its own drawable state, so the colour filter does not spill
		// into other views that load the same drawable resource.
		leftMenuButton.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		voiceSearchButton.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		// Index 2 of getCompoundDrawables is the right-hand drawable, and index 1 below is the top
		// drawable. A layout without that drawable would make these lines throw.
		searchTextView.getCompoundDrawables()[2].mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

		color = getResources().getColor(R.color.main_color);
		nearbyTextView.getCompoundDrawables()[1].mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		publicTransportTextView.getCompoundDrawables()[1].mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		rightMenuTextView.getCompoundDrawables()[1].mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		// Locking and then unlocking leaves the drawers in LOCK_MODE_UNLOCKED.
		lockDrawer();
		unlockDrawer();
	}

	@Override
	protected void initComponents()
	{
		setContentView(R.layout.main_activity_2);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		leftMenuButton = (ImageButton) findViewById(R.id.ibLeftMenu);
		voiceSearchButton = (ImageButton) findViewById(R.id.ibVoiceSearch);
		searchTextView = (TextView) findViewById(R.id.tvSearch);
		nearbyTextView = (TextView) findViewById(R.id.tvNearby);
		routingTextView = (TextView) findViewById(R.id.tvRouting);
		navigatorTextView = (TextView) findViewById(R.id.tvNavigator);
		rightMenuTextView = (TextView) findViewById(R.id.tvRightMenu);
		publicTransportTextView = (TextView) findViewById(R.id.tvPublicTransport);
		viewNearby = findViewById(R.id.vNearby);
		viewRouting = findViewById(R.id.vRouting);
		viewNavigator = findViewById(R.id.vNavigator);
		viewRightMenu = findViewById(R.id.vRightMenu);
		viewPublicTransport = findViewById(R.id.vPublicTransport);
		viewHeader = findViewById(R.id.vHeader);
		viewFooter = findViewById(R.id.vFooter);
		viewLoading = findViewById(R.id.vLoading);
		viewNotification = findViewById(R.id.vNotification);
		// Turns the local connectBroadcast and disconnectBroadcast intents into hiding or showing
		// the map's connection banner. Broadcasts that arrive before the map fragment is set are
		// ignored.
		connectivityReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (intent.getAction() != null && mapFragment != null)
				{
					if (intent.getAction().equals("connectBroadcast"))
					{
						mapFragment.hideConnectionStatus();
					}
					else if (intent.getAction().equals("disconnectBroadcast"))
					{
						mapFragment.showConnectionStatus();
					}
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("connectBroadcast");
		intentFilter.addAction("disconnectBroadcast");
		// Registered here and unregistered in onDestroy.
		registerReceiver(connectivityReceiver, intentFilter);

		fragmentStack = new Stack<>();

		// registerNetworkCallback and NetworkRequest need API 21 (Lollipop). On older devices only
		// the broadcasts sent by other components update the banner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			registerNetworkCallback();
	}

	private void registerNetworkCallback()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null)
		{
			connectivityManager.registerNetworkCallback(
					new NetworkRequest.Builder().build(),
					networkCallback = new ConnectivityManager.NetworkCallback()
					{
						@Override
						public void onAvailable(Network network)
						{
							// When a network becomes available, a successful ping check broadcasts
							// connect at once; otherwise PingService is asked to ping. Any
							// exception is swallowed, and the banner keeps its current state.
							try
							{
								if (AppHelper.isPingOnline(getBaseContext()))
									sendBroadcast(new Intent("connectBroadcast"));
								else
									PingService.ping(getBaseContext());
							} catch (Exception ignored)
							{
							}
						}

						@Override
						public void onLost(Network network)
						{
							// Fires for each network that is lost and always broadcasts
							// disconnect, which shows the banner.
							sendBroadcast(new Intent("disconnectBroadcast"));
						}
					});
		}
	}

	public MapView getMapView()
	{
		return getMapFragment().getMapView();
	}

	public void setMapFragment(FloatMapFragment mapFragment)
	{
		this.mapFragment = mapFragment;
	}

	public FloatMapFragment getMapFragment()
	{
		return this.mapFragment;
	}

	private void lockDrawer()
	{
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	private void unlockDrawer()
	{
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	public void closeLeftDrawer()
	{
		drawerLayout.closeDrawer(Gravity.LEFT);
	}

	public void setRightDrawerFragment(RightDrawerFragment4 fragment)
	{
		this.rightDrawerFragment = fragment;
	}

	public RightDrawerFragment4 getRightDrawerFragment()
	{
		return rightDrawerFragment;
	}

	public LayerItem getCurrentLayer()
	{
		if (currentLayer == null)
		{
			currentLayer = ((NeshanApplication) getApplication()).getLayers().get(0);
		}
		return currentLayer;
	}

	public void setCurrentLayer(LayerItem currentLayer)
	{
		this.currentLayer = currentLayer;
	}

	public void handleIntent(Intent intent)
	{
		dispatchIntentAction(null, intent, null);
	}

	public void dispatchIntent(String className, Intent intent)
	{
		dispatchIntentAction(className, intent, null);
	}

	public void dispatchIntentWithCallback(Intent intent, Runnable callback)
	{
		dispatchIntentAction(null, intent, callback);
	}

	public void dispatchIntentAction(String targetFragment, Intent intent, Runnable nextAction)
	{
		android.support.v4.app.Fragment fragment = null;

		// topmost fragment that is not the one the intent came from
		for (int i = fragmentStack.size() - 1; i >= 0; i--)
		{
			// For example, with the stack [nearby, detail] and targetFragment set to the detail
			// class name, nearby receives the intent. With a null target, detail receives it. The
			// name comparison ignores case.
			android.support.v4.app.Fragment tmpFrag = fragmentStack.get(i);
			if (tmpFrag != null && (targetFragment == null || !tmpFrag.getClass().getName().equalsIgnoreCase(targetFragment)))
			{
				fragment = tmpFrag;
				break;
			}
		}

		// A fragment that returns false consumes the intent and the activity does nothing more.
		// nextAction is only handed to the fragment and is never run here.
		if (fragment != null && fragment instanceof NeshanFragment)
		{
			if (!((NeshanFragment) fragment).handleIntent(intent, nextAction))
				return;
		}

		switch (intent.getAction())
		{
			case "CLOSE_SEARCH":
				resetFragments();
				break;
			case "SELECT_POI":
				if (intent.getExtras() != null)
				{
					// The extras carry the POI as a Parcelable under poiNode. A missing POI shows
					// nothing.
					PoiItem poi = intent.getExtras().getParcelable("poiNode");
					if (poi != null)
					{
						// A bus station is marked selected and the map flies to zoom level 17 at
						// its position before the place result is shown.
						if (poi.getType().equals("busstations"))
						{
							poi.setSelected(true);

							getMapView().setFocusPosAndZoom(poi.getPosition(), 17, 0.5f);
						}
						else if (poi.getType().equals("bus"))
						{
							// For a bus line, the geometry is loaded from BUS_LINES by id through
							// an H2GIS spatial wrapper. The POI is then replaced by a BusLineLayer
							// that carries that geometry. If no row is found or SQL fails, the
							// original POI is shown unchanged.
							try
							{
								Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(this));

								PreparedStatement preparedStmt = connection.prepareStatement("SELECT * FROM BUS_LINES WHERE id = ?");

								// The id is bound as a double even though it comes from
								// poi.getId().
								preparedStmt.setDouble(1, poi.getId());

								SpatialResultSet geoResultSet = preparedStmt.executeQuery().unwrap(SpatialResultSet.class);

								if (geoResultSet.next())
								{
									Geometry g = geoResultSet.getGeometry("geometry");

									poi = new BusLineLayer(poi.getId(), null, g, poi.getTitle(), "", poi.getType(), "", poi.getLineNumber(), poi.getLayerName());
								}
								geoResultSet.close();
								preparedStmt.close();
								connection.close();
							}
							catch (SQLException e)
							{
								e.printStackTrace();
							}
						}

						getMapFragment().showPlaceResult(poi);
					}
				}
				break;
			// Closing routing empties the stack, hides the routing layer if it is visible, and
			// makes any map touch stop location following again.
			case "CLOSE_ROUTING":
				resetFragments();
				if (getMapFragment().getLayerManager().isRoutingVisible())
				{
					getMapFragment().getLayerManager().hideRouting();
				}
				getMapView().setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						getMapFragment().stopFollowing();
						return false;
					}
				});
				break;
			case "CLOSE_BOTTOM_SHEET":
				// Behaves exactly like a back press, so the bottom sheet is popped or restored by
				// the same rules.
				consumeBackPress();
				break;

			case "CLOSE_NAVIGATOR":
				resetFragments();
				break;
		}
	}

	public void openNearbyAt(MapPos userPos, boolean hasStack, boolean isTransport)
	{
		if (hasStack)
			pushFragment(new FloatNearbyFragment(), FragmentArgs.placeBundle(userPos, null, isTransport), "nearBy");
		else
			showFragment(new FloatNearbyFragment(), FragmentArgs.placeBundle(userPos, null, isTransport), "nearBy");
	}

	public void searchByWord(String word)
	{
		// Searches around the user's GPS position rather than the map focus, replacing the stack.
		showFragment(new FloatNearbyFragment(), FragmentArgs.placeBundle(getMapFragment().getUserPosition(), word, false), "searchByWord");
	}

	private void checkAppVersion()
	{
		SharedPreferences preferences = getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
		int version = preferences.getInt("app_version", 0);
		if (version < 18)
		{
			WhatsNewDialog.show(this, version, new Runnable()
			{
				@Override
				public void run()
				{
					AppHelper.requestLocationPermission(MainActivity2.this);
				}
			});
		}
		else
		{
			AppHelper.requestLocationPermission(this);
		}
		preferences.edit().putInt("app_version", 18).apply();

	}
	public void hideUpdateBanner()
	{
		findViewById(R.id.vUpdate).setVisibility(View.GONE);
	}

	private void handleLaunchIntent(Intent intent)
	{
		if (intent == null)
			return;
		if (StringUtils.isNotEmpty(intent.getAction()))
		{
			if (intent.getAction().equals(Intent.ACTION_VIEW))
			{
				// Web and geo links are passed to the map fragment. The app's own scheme, or the
				// one in scheme_handle, shows a message dialog built from the URI query.
				if (intent.getScheme().equals("http") || intent.getScheme().equals("https") || intent.getScheme().equals("geo"))
				{
					getMapFragment().handleIntent(intent);
				}
				else if (intent.getScheme().equals("neshan") || intent.getScheme().equals(getResources().getString(R.string.scheme_handle)))
				{
					Uri uri = intent.getData();
					showMessageFromUri(uri);
				}
			}
			else if (intent.getAction().equals("OPEN_NAVIGATOR"))
			{
				// Opens routing after a 600 ms delay posted on the main looper.
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						openNavigator();
					}
				}, 600);
			}
			else if (intent.getAction().equals("ACTION_COMMAND"))
			{
				// Command intents are handed to the ActionFactory singleton, which is given this
				// activity.
				ActionFactory.getInstance(this).handleIntent(this);
			}
		}

		// The action extra is read even when the intent action was empty.
		String action = intent.getStringExtra("action");
		if (StringUtils.isNotEmpty(action))
		{
			switch (action)
			{
				case "open":
					String target = intent.getStringExtra("target");

					if (StringUtils.isNotEmpty(target))
					{
						Intent newIntent = null;
						// Only these two target names start an activity, and the original extras
						// are copied onto the new intent. Any other target starts nothing, but the
						// notification is still marked read.
						if (target.equals("PointSubmissionActivity"))
						{
							newIntent = new Intent(this, PointSubmissionActivity.class);
						}
						else if (target.equals("PointErrorReviewActivity"))
						{
							newIntent = new Intent(this, PointErrorReviewActivity.class);
						}
						if (newIntent != null)
						{
							newIntent.putExtras(intent.getExtras());
							startActivity(newIntent);
						}
					}
					NotificationStore store = new NotificationStore(this);
					// A missing notification_id marks id 0 as read.
					store.markReadByNotificationId(intent.getIntExtra("notification_id", 0));
					break;
				case "showNotification":
					IntentLauncher.openNotifications(this);
					if (intent.hasExtra("OSID"))
					{
						// Reports that the notification was opened by sending a PUT to the
						// OneSignal REST endpoint for the OSID. The app and player ids are read
						// from the library's own SharedPreferences file and are null when absent.
						SharedPreferences pref = getSharedPreferences(OneSignal.class.getSimpleName(), Context.MODE_PRIVATE);
						Map<String, String> args = new HashMap<>();
						args.put("module", pref.getString("GT_APP_ID", null));
						args.put("player_id", pref.getString("GT_PLAYER_ID", null));
						args.put("opened", "true");
						ApiClient.putJson("https://onesignal.com/api/v1/notifications/" + intent.getStringExtra("OSID"), args, null, null);
					}


					break;
				case "showPerson":
					// Shows the person one second later. The captured intent is read only when the
					// runnable runs.
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							showPersonFromIntent(intent);
						}
					}, 1000);
					break;
			}
		}

	}

	private void openNavigator()
	{
		updateRoutingVisibility();
		openRouting(null, null, null, null, false, false, false);
	}

	private void showPersonFromIntent(Intent intent)
	{
		String title = intent.getStringExtra("title");
		// A missing playerId extra becomes 0.
		int playerId = intent.getIntExtra("playerId", 0);
		showPersonWhereIs(title, playerId);
	}

	private void showMessageFromUri(Uri uri)
	{
		String action = uri.getQueryParameter("a");
		if ("message".equals(action))
		{
			String title = uri.getQueryParameter("t");
			String content = uri.getQueryParameter("c");

			Dialog dialog = new Dialog(this);
			Window window = dialog.getWindow();
			if (window != null)
			{
				// requestFeature has to be called before setContentView adds content, so it comes
				// first here.
				window.requestFeature(Window.FEATURE_NO_TITLE);
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
			// The dialog is closed by back or by touching outside it, since its layout has no
			// button.
			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.dialog_message_without_button);
			TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
			TextView tvContent = (TextView) dialog.findViewById(R.id.tvContent);

			tvTitle.setText(title);
			tvContent.setText(content);

			tvTitle.setTypeface(FontManager.getInstance(getBaseContext()).getLightTypeface());
			tvContent.setTypeface(FontManager.getInstance(getBaseContext()).getLightTypeface());


			dialog.show();
		}
	}

	private void checkNewPoints()
	{
		SharedPreferences preferences = getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
		long lastTimeChecked = preferences.getLong("last_point_count_time", 0);

		// last_point_count_time is written only when a snackbar is shown, so until growth reaches
		// 50 the count runs again on every start.
		if (System.currentTimeMillis() - lastTimeChecked < TimeUnit.HOURS.toMillis(6))
			return;

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Connection connection = null;
				try
				{
					connection = ServiceFactory.getConnection(MainActivity2.this);
					Statement statement = connection.createStatement();
					ResultSet resultSet = statement.executeQuery("SELECT count(*) from points WHERE player_id is not null");
					if (resultSet.next())
					{
						int newCount = resultSet.getInt(1);
						int oldCount = getSharedPreferences("NESHAN", MODE_PRIVATE).getInt("last_point_count", 0);
						SharedPreferences.Editor editor = getSharedPreferences("NESHAN", MODE_PRIVATE).edit();
						// An old count of 0 means no baseline exists yet, so the count is stored
						// without a timestamp and no message is shown.
						if (oldCount == 0)
						{
							editor.putInt("last_point_count",newCount);
							editor.apply();
						}
						else
						{
							// For example, old 120 and new 175 give a diff of 55, so both values
							// are stored and the snackbar reports 55. New 160 gives 40, and
							// nothing is stored.
							int diff = newCount - oldCount;
							if (diff >= 50)
							{
								editor.putInt("last_point_count", newCount);
								editor.putLong("last_point_count_time", System.currentTimeMillis());
								editor.apply();
								showSnackbar(String.format(Locale.US, getString(R.string.new_points_message), diff), null,null);
							}
						}
					}
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
			}
		}
		).start();
	}

	private void showSnackbar(String text, String actionText, final Runnable action)
	{
		Snackbar snackbar = Snackbar
				.make(drawerLayout, text, Snackbar.LENGTH_LONG);
		if (action != null)
		{
			snackbar.setAction(actionText,
					new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							action.run();
						}
					});
		}
		snackbar.setActionTextColor(getResources().getColor(R.color.theme_color));
		View sbView = snackbar.getView();
		sbView.setBackgroundColor(Color.WHITE);
		// snackbar_text is the support design library's id for the snackbar's message view.
		TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
		textView.setTypeface(FontManager.getInstance(getBaseContext()).getLightTypeface());
		textView.setTextColor(Color.BLACK);
		snackbar.show();
	}

	public void showLoading()
	{
		viewLoading.setVisibility(View.VISIBLE);
	}

	public void hideLoading()
	{
		viewLoading.setVisibility(View.GONE);
	}

	public void updateRoutingVisibility()
	{
		if (routingDisabled)
			return;
		if (NavigatorServiceResolver.isNavigatorRunning(this))
		{
			viewNavigator.setVisibility(View.VISIBLE);
			viewRouting.setVisibility(View.GONE);
		}
		else
		{
			viewNavigator.setVisibility(View.GONE);
			viewRouting.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True when nothing is stacked or the top reports isHidden(). A bottom sheet allows it only when the
	 * sheet exists and is not expanded.
	 */
	public boolean canNavigateBack()
	{
		android.support.v4.app.Fragment frag = getTopFragment();
		if (frag == null || frag.isHidden())
			return true;
		if (frag instanceof FloatBottomSheetFragment)
		{
			FloatBottomSheetFragment detailFragment = (FloatBottomSheetFragment) frag;
			if (detailFragment.getBottomSheet() == null || detailFragment.getBottomSheet().isExpanded())
				return false;
			else
				return true;
		}
		return false;
	}

	public void loadPointsAround(MapPos pos)
	{
		new NearbyPointsTask(this, pos).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void showMessageFragment(String message, String icon, int color)
	{
		Bundle bundle = new Bundle();
		bundle.putString("message", message);
		bundle.putString("iconName", icon);
		bundle.putInt("colorId", color);
		pushFragment(new FloatMessageFragment(), bundle, "message");
	}

	public void openRouting(MapPos from, String fromName, MapPos to, String toName, boolean doRouting, boolean clearStack, boolean stopNavigator)
	{
		if (stopNavigator)
		{
			NavigatorServiceResolver.stopNavigator(this);
		}

		if (!AppHelper.isPingOnline(getApplicationContext()) && !PluginManager.hasActivePlugin(this) && !RouteCache.getInstance(this).hasRoutes())
			showAddonPromo();
		else
		{
			// The GPS position is null when the map has no location tracker, and the route bundle
			// then gets a null position.
			MapPos gps = getMapFragment().getLocationTracker() != null ? getMapFragment().getLocationTracker().getPosition() : null;
			// The LayerManager singleton is reset before the map fragment's layer manager hides
			// the routing layer.
			LayerManager.resetInstance();
			getMapFragment().getLayerManager().setRoutingVisible(false);
			if (clearStack)
			{
				showFragment(new FloatRoutingFragment(), FragmentArgs.routeBundle(this, gps, from, fromName, to, toName, doRouting), "routing");
			}
			else
			{
				showFragment(new FloatRoutingFragment(), FragmentArgs.routeBundle(this, gps, from, fromName, to, toName, doRouting), "routing");
			}
		}
	}

	private void showAddonPromo()
	{
		if (!routingDialogShown)
		{
			routingDialogShown = true;
			new OptionDialog(this,
					null,
					"با دریافت افزونه\u200cی «مسیریاب آفلاین حمل\u200cونقل همگانی» از بخش افزونه\u200cها، بدون نیاز به اینترنت، با اتوبوس، مترو و بی\u200cآرتی مسیریابی کنید. دقت کنید که برای نصب این افزونه به اینترنت نیاز دارید.",
					null,
					null,
					new OptionDialog.DialogButton("بعدا", new OptionDialog.DialogAction()
					{
						@Override
						public void run()
						{
							getDialog().dismiss();
						}
					}),
					new OptionDialog.DialogButton("برو به افزونه\u200cها", new OptionDialog.DialogAction()
					{
						@Override
						public void run()
						{
							IntentLauncher.openPluginManager(MainActivity2.this);
							getDialog().dismiss();
						}
					}),
					null);
		}
		else if (!AppHelper.hasNetworkConnection(this))
			AppHelper.showNoInternetDialog(this);
		else
			Toast.makeText(this, getString(R.string.no_ping), Toast.LENGTH_LONG).show();
	}

	public void showFragment(android.support.v4.app.Fragment fragment, Bundle args, String fragmentTag)
	{
		if (getTopFragment() instanceof FloatNavigatorFragment)
			return;

		clearFragmentStack();
		pushFragment(fragment, args, fragmentTag);
	}

	public void pushFragment(android.support.v4.app.Fragment fragment, Bundle args, String fragmentTag)
	{
		if (getTopFragment() instanceof FloatNavigatorFragment)
			return;

		if (!transitioning)
		{
			// A new bottom sheet first removes every stacked bottom sheet, keeping at most one
			// sheet in the stack.
			if (fragment instanceof FloatBottomSheetFragment)
				closeBottomSheets(fragmentTag);
			else
			{
				// If a fragment with the same tag is already in the fragment manager, the stack is
				// cleared so that tag does not appear twice.
				android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentByTag(fragmentTag);
				if (frag != null)
					clearFragmentStack();
			}
		}
		if (args != null)
			fragment.setArguments(args);

		// Hiding each entry also makes header and footer visible, but hideMainUi below hides them
		// again.
		for (int i = 0; i < fragmentStack.size(); i++)
			hideFragment(fragmentStack.get(i));

		// commit() schedules the add asynchronously, while the stack is updated at once, so
		// getTopFragment returns the new fragment before it is attached.
		getSupportFragmentManager().beginTransaction().add(R.id.flOver, fragment, fragmentTag).commit();
		fragmentStack.push(fragment);
		hideMainUi();
		// The loading view stays visible until hideLoading is called.
		showLoading();
		// Clears the flag that showFragment's clearFragmentStack set, so the next push runs the
		// cleanup again.
		transitioning = false;
	}

	public android.support.v4.app.Fragment getTopFragment()
	{
		return fragmentStack.isEmpty() ? null : fragmentStack.peek();
	}

	private void hideFragment(android.support.v4.app.Fragment fragment)
	{
		if (fragment == null)
			return;
		getSupportFragmentManager().beginTransaction().hide(fragment).commit();
		viewHeader.setVisibility(View.VISIBLE);
		viewFooter.setVisibility(View.VISIBLE);
	}

	public void hideTopFragment(boolean force)
	{
		android.support.v4.app.Fragment fragment = getTopFragment();
		if (force || (!(fragment instanceof FloatBottomSheetFragment)))
			hideFragment(fragment);
	}

	public void restoreFragment(android.support.v4.app.Fragment fragment)
	{
		if (fragment == null)
			return;
		getSupportFragmentManager().beginTransaction().show(fragment).commit();
		hideMainUi();
	}

	public void resetFragments()
	{
		clearFragmentStack();
		if (getMapView() != null)
			getMapView().setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					getMapFragment().stopFollowing();
					return false;
				}
			});
		updateRoutingVisibility();
	}

	public void clearFragmentStack()
	{
		while (!fragmentStack.isEmpty())
		{
			android.support.v4.app.Fragment fragment = fragmentStack.peek();
			popFragment(fragment);
		}
		transitioning = true;
		this.getMapFragment().clearPin();
		this.getMapFragment().clearClickablePin();
		this.getMapFragment().clearPolygon();
		this.getMapFragment().clearAccuracyCircle();
		this.getMapFragment().clearPoiLayer();
		restoreMainUi();
	}

	public void restoreMainUi()
	{
		unlockDrawer();
		getMapFragment().showGpsButton();
		getMapFragment().updateZoomControlVisibility();
		getMapFragment().resetMapActionMargin();
		getMapFragment().resetCompassMargin();
		viewHeader.setVisibility(View.VISIBLE);
		viewFooter.setVisibility(View.VISIBLE);
	}

	public void closeBottomSheets(String fragmentTag)
	{
		for (int i = 0; i < fragmentStack.size(); i++)
		{
			android.support.v4.app.Fragment fragment = fragmentStack.get(i);
			if (fragment instanceof FloatBottomSheetFragment)
			{
				getSupportFragmentManager().beginTransaction().remove(fragment).commit();
				this.getMapFragment().clearPin();
				this.getMapFragment().clearPolygon();
				this.getMapFragment().clearAccuracyCircle();
				if (!fragmentTag.equals("showBusDetail"))
				{
					this.getMapFragment().clearClickablePin();
					this.getMapFragment().clearPoiLayer();
				}
				fragmentStack.remove(i);
			}
		}
	}

	public void popFragment(android.support.v4.app.Fragment fragment)
	{
		if (fragment == null)
			return;
		getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		fragmentStack.pop();
	}

	public void hideMainUi()
	{
		lockDrawer();
		getMapFragment().hideGpsButton();
		getMapFragment().hideZoomControls();
		viewHeader.setVisibility(View.GONE);
		viewFooter.setVisibility(View.GONE);
	}

	public void showRoadDetailByPos(MapPos pos)
	{
		if (!detailRequestPending)
		{
			this.detailRequestPending = true;
			Bundle args = new Bundle();
			args.putString("BST", "showRoadDetailByPos");
			args.putDouble("x", pos.getX());
			args.putDouble("y", pos.getY());
			// A request made only from a position carries an empty title and type and zoom 0.
			args.putString("title", "");
			args.putString("type", "");
			args.putFloat("zoom", 0);
			android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentByTag("showRoadDetail");
			if (frag == null)
				pushFragment(new FloatBottomSheetFragment(), args, "showRoadDetail");
			else
				((FloatBottomSheetFragment) frag).handleBundleAction(args);
		}
	}

	public void showRoadDetailByNode(PoiItem poi)
	{
		if (!detailRequestPending)
		{
			this.detailRequestPending = true;
			Bundle args = new Bundle();
			args.putString("BST", "showRoadDetailByNode");
			args.putDouble("x", poi.getPosition().getX());
			args.putDouble("y", poi.getPosition().getY());
			args.putString("title", poi.getTitle());
			args.putString("type", poi.getType());
			// The POI's own title, type and zoom are passed, unlike the position-only variant.
			args.putFloat("zoom", poi.getZoom());
			android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentByTag("showRoadDetail");
			if (frag == null)
				pushFragment(new FloatBottomSheetFragment(), args, "showRoadDetail");
			else
				((FloatBottomSheetFragment) frag).handleBundleAction(args);
		}
	}

	public void showPersonWhereIs(String title, int playerId)
	{
		if (!detailRequestPending)
		{
			this.detailRequestPending = true;
			Bundle args = new Bundle();
			args.putString("BST", "showPersonWhereIs");
			args.putString("title", title);
			args.putInt("playerId", playerId);
			// A sheet is reused when one with the showPersonWhereIs tag exists.
			android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentByTag("showPersonWhereIs");
			if (frag == null)
				pushFragment(new FloatBottomSheetFragment(), args, "showPersonWhereIs");
			else
				((FloatBottomSheetFragment) frag).handleBundleAction(args);
		}
	}

	public void showPointDetail(int pointId, boolean busStation)
	{
		if (!detailRequestPending)
		{
			detailRequestPending = true;
			Bundle args = new Bundle();
			args.putString("BST", "showPointDetail");
			args.putInt("point_id", pointId);
			args.putBoolean("showIcon", busStation);
			android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentByTag("showPointDetail");
			// Unlike the others, a new sheet is also pushed when the top of the stack is not a
			// bottom sheet, even if a sheet tagged showPointDetail exists.
			if (frag == null || !(getTopFragment() instanceof FloatBottomSheetFragment))
				pushFragment(new FloatBottomSheetFragment(), args, "showPointDetail");
			else
				((FloatBottomSheetFragment) frag).handleBundleAction(args);

			// The point view job is recorded whether a new sheet was pushed or an existing one
			// reused.
			JobManager.getInstance(getBaseContext()).viewPointJob(pointId);
		}
	}

	public void showOnlinePointDetail(int pointId)
	{
		if (!detailRequestPending)
		{
			this.detailRequestPending = true;
			Bundle args = new Bundle();
			args.putString("BST", "showOnlinePointDetail");
			args.putInt("point_id", pointId);
			android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentByTag("showOnlinePointDetail");
			if (frag == null)
				pushFragment(new FloatBottomSheetFragment(), args, "showOnlinePointDetail");
			else
				((FloatBottomSheetFragment) frag).handleBundleAction(args);

			// Records a point view job for the online point as well.
			JobManager.getInstance(getBaseContext()).viewPointJob(pointId);
		}
	}


	public void showTaxiDetail(int taxiId)
	{
		if (!detailRequestPending)
		{
			this.detailRequestPending = true;
			Bundle args = new Bundle();
			args.putString("BST", "showTaxiDetail");
			// The taxi id goes under the key tid.
			args.putInt("tid", taxiId);
			android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentByTag("showTaxiDetail");
			if (frag == null)
				pushFragment(new FloatBottomSheetFragment(), args, "showTaxiDetail");
			else
				((FloatBottomSheetFragment) frag).handleBundleAction(args);
		}
	}

	public void showBusLineDetail(long lineId, String name, MapPos selected)
	{
		if (!detailRequestPending)
		{
			this.detailRequestPending = true;
			Bundle args = new Bundle();
			args.putString("BST", "showBusLineDetail");
			args.putLong("bid", lineId);
			args.putString("ln", name);
			// With no selected position, 0,0 is sent for srx and sry.
			if (selected != null)
			{
				args.putDouble("srx", selected.getX());
				args.putDouble("sry", selected.getY());
			}
			else
			{
				args.putDouble("srx", 0D);
				args.putDouble("sry", 0D);
			}
			android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentByTag("showBusLineDetail");
			if (frag == null)
				pushFragment(new FloatBottomSheetFragment(), args, "showBusLineDetail");
			else
				((FloatBottomSheetFragment) frag).handleBundleAction(args);
		}

	}

	public void showBusStationDetail(int stationId)
	{
		if (!detailRequestPending)
		{
			this.detailRequestPending = true;
			Bundle args = new Bundle();
			args.putString("BST", "showBusStationDetail");
			args.putInt("sid", stationId);
			android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentByTag("showBusStationDetail");
			if (frag == null)
				pushFragment(new FloatBottomSheetFragment(), args, "showBusStationDetail");
			else
				((FloatBottomSheetFragment) frag).handleBundleAction(args);
		}
	}


	public void showEventDetail(String title, String description, int icon, MapPos position)
	{
		if (!detailRequestPending)
		{
			this.detailRequestPending = true;
			Bundle args = new Bundle();
			args.putString("BST", "showEventDetail");
			args.putString("title", title);
			args.putString("description", description);
			// icon is passed through as an int.
			args.putInt("icon", icon);
			args.putDouble("x", position.getX());
			args.putDouble("y", position.getY());
			android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentByTag("showEventDetail");
			if (frag == null)
				pushFragment(new FloatBottomSheetFragment(), args, "showEventDetail");
			else
				((FloatBottomSheetFragment) frag).handleBundleAction(args);
		}
	}

	public void showMeasure(MapPos pos)
	{
		if (!detailRequestPending)
		{
			this.detailRequestPending = true;
			Bundle args = new Bundle();
			args.putString("BST", "showMeasure");
			args.putDouble("x", pos.getX());
			args.putDouble("y", pos.getY());
			android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentByTag("showMeasure");
			if (frag == null)
				pushFragment(new FloatBottomSheetFragment(), args, "showMeasure");
			else
				((FloatBottomSheetFragment) frag).handleBundleAction(args);
		}
	}

	public void showCameraDetail(int cameraId, String title, MapPos pos)
	{
		if (!detailRequestPending)
		{
			detailRequestPending = true;
			Bundle args = new Bundle();
			// The camera id goes under cam_id, with its position as x and y.
			args.putString("BST", "showCameraDetail");
			args.putString("title", title);
			args.putInt("cam_id", cameraId);
			args.putDouble("x", pos.getX());
			args.putDouble("y", pos.getY());
			android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentByTag("showCameraDetail");
			if (frag == null)
				pushFragment(new FloatBottomSheetFragment(), args, "showCameraDetail");
			else
				((FloatBottomSheetFragment) frag).handleBundleAction(args);
		}
	}

	public void showCultureEventDetail(int eventId, MapPos pos, String name, String desc, String unit, String date, String link)
	{
		if (!detailRequestPending)
		{
			this.detailRequestPending = true;
			Bundle args = new Bundle();
			args.putString("BST", "showCultureEventDetail");
			args.putInt("event_id", eventId);
			args.putDouble("x", pos.getX());
			args.putDouble("y", pos.getY());
			args.putString("name", name);
			args.putString("description", desc);
			args.putString("unit", unit);
			args.putString("date", date);
			args.putString("link", link);
			android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentByTag("showCultureEventDetail");
			if (frag == null)
				pushFragment(new FloatBottomSheetFragment(), args, "showCultureEventDetail");
			else
				((FloatBottomSheetFragment) frag).handleBundleAction(args);
		}
	}

	public void showMetroLineDetail(int lineNumber)
	{
		if (!detailRequestPending)
		{
			this.detailRequestPending = true;
			Bundle args = new Bundle();
			args.putString("BST", "showMetroLineDetail");
			args.putInt("lineNumber", lineNumber);
			android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentByTag("showMetroLineDetail");
			if (frag == null)
				pushFragment(new FloatBottomSheetFragment(), args, "showMetroLineDetail");
			else
				((FloatBottomSheetFragment) frag).handleBundleAction(args);
		}
	}

	public void showMetroStationDetail(int stationId)
	{
		if (!detailRequestPending)
		{
			this.detailRequestPending = true;
			Bundle args = new Bundle();
			args.putString("BST", "showMetroStationDetail");
			args.putInt("stationId", stationId);
			android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentByTag("showMetroStationDetail");
			if (frag == null)
				pushFragment(new FloatBottomSheetFragment(), args, "showMetroStationDetail");
			else
				((FloatBottomSheetFragment) frag).handleBundleAction(args);
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		setIntent(intent);
		if ("SHOW_USER_LAYER".equals(intent.getAction()))
			getMapFragment().addUserLayer(intent.getExtras().getInt("player_id", 0));
		else
			handleLaunchIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (connectivityReceiver != null)
			unregisterReceiver(connectivityReceiver);
		if (networkCallback != null)
			((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
		LayerManager.resetInstance();
	}

	@Override
	public void onBackPressed()
	{
		updateRoutingVisibility();

		if (!consumeBackPress())
		{
			if (drawerLayout.isDrawerOpen(Gravity.RIGHT))
			{
				drawerLayout.closeDrawer(Gravity.RIGHT);
				return;
			}
			else if (drawerLayout.isDrawerOpen(Gravity.LEFT))
			{
				drawerLayout.closeDrawer(Gravity.LEFT);
				return;
			}

			// For example, a first press at time t shows the toast. A second press at t+1.8 s
			// exits, while one at t+3 s shows the toast again and restarts the window.
			if (System.currentTimeMillis() - lastBackPressTime > 2500)
			{
				lastBackPressTime = System.currentTimeMillis();
				exitToast = Toast.makeText(this, R.string.exit_message, Toast.LENGTH_SHORT);
				exitToast.show();
				return;
			}
			else
			{
				// exitcount starts at 1 and goes up on each exit. The share screen opens when the
				// stored count is a multiple of 10, unless the user opted out. For example, a
				// stored 10 opens it and then 11 is written.
				int count = getSharedPreferences("NESHAN", MODE_PRIVATE).getInt("exitcount", 1);
				boolean shareOptedOut = getSharedPreferences("NESHAN", MODE_PRIVATE).getBoolean("shareActivity_dont_show", false);
				getSharedPreferences("NESHAN", MODE_PRIVATE).edit().putInt("exitcount", count + 1).apply();
				if (count % 10 == 0 && !shareOptedOut)
				{
					Intent shareIntent = new Intent(this, ShareAppActivity.class);
					shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(shareIntent);
				}
				if (exitToast != null)
					exitToast.cancel();
				// finish() is followed by super.onBackPressed().
				finish();
				super.onBackPressed();
			}
		}
	}

	/**
	 * Returns true when the back press was consumed. The order matters: a fragment that forbids
	 * navigation swallows it; a top fragment reporting isHidden() is restored, not popped; with two or
	 * more, the top is popped and the one beneath is shown; with exactly one, everything resets
	 * and the routing layer is hidden.
	 */
	public boolean consumeBackPress()
	{
		android.support.v4.app.Fragment topFragment = getTopFragment();
		if (topFragment instanceof NeshanFragment && !((NeshanFragment)topFragment).isNavigationAllowed())
			return true;
		else if (topFragment != null && fragmentStack.size() > 0 && topFragment.isHidden())
		{
			restoreFragment(topFragment);
			return true;
		}
		else if (topFragment != null && fragmentStack.size() > 1)
		{
			popFragment(topFragment);
			restoreFragment(getTopFragment());
			return true;
		}
		else if (fragmentStack.size() == 1)
		{
			// With exactly one overlay, the stack is emptied, the routing layer is hidden if
			// visible, and map touches stop following again.
			resetFragments();
			if (getMapFragment() != null)
			{
				if (getMapFragment().getLayerManager() != null
						&& getMapFragment().getLayerManager().isRoutingVisible())
				{
					getMapFragment().getLayerManager().hideRouting();
				}
				getMapView().setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						getMapFragment().stopFollowing();
						return false;
					}
				});
			}
			return true;
		}
		return false;
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		runPeriodicJobs();
		if (pendingPointShow)
		{
			pendingPointShow = false;
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// pendingPointId is read only when the delayed runnable runs.
					getMapFragment().showPlaceResult(MapIcons.loadPointById(getBaseContext(), pendingPointId));
				}
			}, 1000);

		}

		if (pendingPersonShow)
		{
			pendingPersonShow = false;
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					showPersonWhereIs(pendingPersonTitle, pendingPlayerId);
				}
			}, 1000);

		}
		// Paired with unregisterListener in onPause, so shakes are detected only while the screen
		// is in the foreground.
		sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);

		NotificationStore store = new NotificationStore(this);
		int count = store.countUnread();
		// The badge is visible only when at least one stored notification is unread.
		viewNotification.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
		updateRoutingVisibility();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		stopService(new Intent(this, JobSendingService.class));
		stopService(new Intent(this, PackHandlerService.class));
		sensorManager.unregisterListener(shakeListener);
	}

	private void runPeriodicJobs()
	{
		SharedPreferences preferences = getSharedPreferences("JOBS", Context.MODE_PRIVATE);
		long lastRunTime = preferences.getLong("last-run", 0);
		if (System.currentTimeMillis() - lastRunTime < 60 * 1000)
			return;
		preferences.edit().putLong("last-run", System.currentTimeMillis()).apply();

		ProfileSyncer.create(this).sync();
		IntentLauncher.startPingService(this);
		startService(new Intent(this, JobSendingService.class));
		startService(new Intent(this, PackHandlerService.class));

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				AppHelper.cacheRemoteIcons(MainActivity2.this);
			}
		}).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		updateRoutingVisibility();
		super.onActivityResult(requestCode, resultCode, data);
		for (int i = 0; i < fragmentStack.size(); i++)
		{
			android.support.v4.app.Fragment frag = fragmentStack.get(i);
			frag.onActivityResult(requestCode, resultCode, data);
		}
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case 1:
					// Code 1 runs the version and permission check again.
					checkAppVersion();
					break;
				case 2:
					// Code 2 loads the returned layer and searches for nearby points at the
					// returned x and y, both on the thread pool.
					new LayerLoadTask(data.getExtras().getInt("layer_id")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					new NearbyPointsTask(this, new MapPos(data.getExtras().getDouble("x"), data.getExtras().getDouble("y")))
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					break;
				case 5000:
					// For example, with minZoom 5, maxZoom 18 and overZoom 20, and over-zoom
					// turned on in settings, the range becomes 5–20. If overZoom is 0 or 18, the
					// range is 5–18 and a current zoom above 18 is brought back to 18.
					if (currentLayer.overZoom != 0 && currentLayer.overZoom != currentLayer.maxZoom && SettingsActivity.isMapOverZoom(this))
					{
						getMapView().getOptions().setZoomRange(new MapRange(currentLayer.minZoom, currentLayer.overZoom));
					}
					else
					{
						getMapView().getOptions().setZoomRange(new MapRange(currentLayer.minZoom, currentLayer.maxZoom));
						if (getMapView().getZoom() > currentLayer.maxZoom)
							getMapView().setFocusPosAndZoom(getMapView().getFocusPos(), currentLayer.maxZoom, 0.5f);
					}
					break;
				case 5050:
					// The returned lng and lat are WGS84 and are converted to map projection
					// before the road detail is requested.
					showRoadDetailByPos(MapView.projection.fromWgs84(new MapPos(data.getExtras().getDouble("lng"), data.getExtras().getDouble("lat"))));
					break;
				case 5100:
					// The point is not shown here but in onResume, one second after the screen is
					// visible again.
					pendingPointShow = true;
					pendingPointId = data.getExtras().getInt("pointId", 0);

					break;
				case 8035:
					pendingPersonShow = true;
					pendingPersonTitle = data.getExtras().getString("title");
					pendingPlayerId = data.getExtras().getInt("playerId");
					break;
			}
		}
	}

	private void initSensors()
	{
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		shakeListener = new ShakeDetector();
		shakeListener.setListener(new ShakeDetector.ShakeListener()
		{
			@Override
			public void onShake(int count)
			{
				if (SettingsActivity.isNearShakeEnabled(getBaseContext()) && fragmentStack.size() == 0)
				{
					// Only a shake count of exactly 2 reacts. Other counts are ignored.
					if (count == 2)
					{
						Vibrator vibrator = (Vibrator) MainActivity2.this.getSystemService(Context.VIBRATOR_SERVICE);
						vibrator.vibrate(50);
						openNearbyAt(getMapView().getFocusPos(), false, false);

					}
				}
			}
		});
	}

	private class UpdateCheckTask extends AsyncTask<Void, Boolean, Void>
	{
		/**
		 * Set in the background and read by the banner's click listener on the UI thread.
		 */
		private File apkFile;

		@Override
		protected Void doInBackground(Void... voids)
		{
			SharedPreferences preferences = getSharedPreferences("UPDATE", Context.MODE_PRIVATE);
			if ((preferences.getInt("target", 0) == 18 || preferences.getInt("target", 0) == -1) && preferences.getInt("version", 0) > 18 && StringUtils.isNotEmpty(preferences.getString("address", null)))
			{
				String address = preferences.getString("address", null);
				if (StringUtils.isNotEmpty(address))
				{
					apkFile = new File(address);
					if (apkFile.exists())
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								// publishProgress(true) leads to onProgressUpdate on the UI
								// thread, which fills and reveals the banner.
								publishProgress(true);
							}
						});
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Boolean... values)
		{
			super.onProgressUpdate(values);
			if (values[0])
			{
				View viewUpdate = findViewById(R.id.vUpdate);
				((TextView) findViewById(R.id.tv1)).setText(getString(R.string.app_name) + " جدید رسید!");
				((TextView) findViewById(R.id.tv2)).setText("بروزرسانی");
				viewUpdate.setVisibility(View.VISIBLE);
				viewUpdate.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// The APK is exposed through the package's ".provider" FileProvider
						// authority with a read grant so the installer activity can open it.
						Uri data = FileProvider.getUriForFile(MainActivity2.this, getApplicationContext().getPackageName() + ".provider", apkFile);
						intent.setDataAndType(data, "application/vnd.android.package-archive");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(intent);
					}
				});
			}
		}
	}

	private class LayerLoadTask extends AsyncTask<Void, Void, Void>
	{
		private int layerId;


		LayerLoadTask(int layerId)
		{
			this.layerId = layerId;
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			try
			{
				Connection c = ServiceFactory.getConnection(MainActivity2.this);
				PreparedStatement statement = c.prepareStatement("SELECT `table`,type FROM layers WHERE id=?");
				statement.setInt(1, layerId);
				ResultSet resultSet = statement.executeQuery();
				if (resultSet.next())
				{
					String table = resultSet.getString(1);

					GeometryType type;
					try
					{
						// A null type string throws NullPointerException, which the catch turns
						// into Point.
						String t = resultSet.getString(2).toLowerCase();
						// point matches as a substring, so any type containing it becomes Point.
						// polygon and line must match exactly, and anything else becomes Custom.
						if (t.contains("point"))
							type = GeometryType.Point;
						else if (t.equals("polygon"))
							type = GeometryType.Polygon;
						else if (t.equals("line"))
							type = GeometryType.Line;
						else
							type = GeometryType.Custom;
					}
					catch (NullPointerException e)
					{
						type = GeometryType.Point;
					}
					if (table != null)
					{
						// The table name is read again by the column label table, the same value
						// as column 1.
						MapFeature layer = new MapFeature(resultSet.getString("table"), type, null, layerId, false);
						LayerManager layerManager = LayerManager.getInstance(MainActivity2.this);
						if (layerManager.getLayerRegistry().hasLayer(layer.getName()))
						{
							MainActivity2.this.getMapFragment().addItemToLayer(layer, false);
							MainActivity2.this.getMapFragment().addItemToLayer(layer, true);
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}
	}

	private class NearbyPointsTask extends AsyncTask<Void, Void, ArrayList<Integer>>
	{
		private MainActivity2 activity;
		private MapPos position;


		NearbyPointsTask(MainActivity2 activity, MapPos position)
		{
			this.activity = activity;
			this.position = position;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

		}

		@Override
		protected ArrayList<Integer> doInBackground(Void... voids)
		{
			return NearbyPointFinder.getNearbyPointIds(activity, position);

		}

		@Override
		protected void onPostExecute(ArrayList<Integer> nearbyPointIds)
		{
			showPointsPrompt(nearbyPointIds);
		}

		protected void showPointsPrompt(final ArrayList<Integer> nearbyPointIds)
		{
			super.onPostExecute(nearbyPointIds);
			// For example, 2 ids show nothing, 3 ids show a message with the count, and 60 ids
			// show a fixed message used above 50 instead of the number.
			if (nearbyPointIds.size() > 2 && fragmentStack.size() == 0)
			{
				String message = nearbyPointIds.size() > 50 ? "بیش از ۵۰ مکان در اطراف شما نیاز به ارزیابی دارد" : nearbyPointIds.size() + " مکان در اطراف شما نیاز به ارزیابی دارد";
				showSnackbar(message,
						"نمایش",
						new Runnable()
						{
							@Override
							public void run()
							{
								// The action opens point submission with the full id list.
								IntentLauncher.openPointSubmission(MainActivity2.this, nearbyPointIds);
							}
						});
			}
		}
	}
}
