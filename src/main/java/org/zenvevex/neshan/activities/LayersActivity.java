/*
 * Lists map layers grouped by category, lets the user narrow the list by typed or spoken text, and
 * switches individual layers on or off. A LoadLayersTask reads the layers from the database on a
 * background thread into the shared categoryNames and layersByCategory fields, then onLoaded
 * rebuilds the on-screen list through populateCategories. Search text is debounced by 500 ms, and
 * the loading flag keeps a second load from starting while one runs. When a load finishes,
 * onLoaded reloads if the text has changed meanwhile. Flipping a layer's switch starts a
 * ToggleLayerTask, which calls LayerManager off the UI thread.
 */
package org.zenvevex.neshan.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.speech.RecognizerIntent;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.zenvevex.neshan.core.BaseActivity;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.layers.LayerManager;
import org.zenvevex.neshan.geometry.GeometryType;
import org.zenvevex.neshan.geometry.MapFeature;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.util.DimenUtils;
import org.zenvevex.neshan.util.FontManager;

public class LayersActivity extends BaseActivity {

	private RelativeLayout searchLayout;
	private ProgressBar progressBar;
	private LinearLayout categoryLayout;
	private ImageButton closeButton, doneButton, clearSearchButton, speechButton;
	private EditText searchEditText;
	/**
	 * Category names in the order they first appear in the query results, which follow the
	 * categories' own ordering; emptied and refilled by each LoadLayersTask.
	 */
	private List<String> categoryNames;
	/**
	 * Maps a category name to its layers; cleared on the UI thread in onPreExecute and filled by
	 * the background query.
	 */
	private HashMap<String, List<MapFeature>> layersByCategory;
	/**
	 * True from a load's onPreExecute until its onLoaded; the debounced search skips starting a
	 * task while it is set.
	 */
	private boolean loading = false;


	@Override
	protected void initViews() {
		// Needs initComponents to have run first, because doneButton is assigned there; mutate()
		// keeps the tint from reaching other views that share the same background drawable.
		doneButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

	}

	@Override
	protected void initComponents() {
		// The layout must be inflated before any findViewById call below can find its views.
		setContentView(R.layout.activity_layers);

		categoryLayout = (LinearLayout) findViewById(R.id.llCategory);
		closeButton = (ImageButton) findViewById(R.id.ibClose);
		doneButton = (ImageButton) findViewById(R.id.ibDone);
		clearSearchButton = (ImageButton) findViewById(R.id.ibClearSearchWord);
		speechButton = (ImageButton) findViewById(R.id.ibSpeechToText);
		searchLayout = (RelativeLayout) findViewById(R.id.rlSearch);
		searchEditText = (EditText) findViewById(R.id.etSearchWord);
		progressBar = (ProgressBar) findViewById(R.id.pbSearch);

		// These collections are created once and reused by every load task rather than replaced.
		this.categoryNames = new ArrayList<>();
		this.layersByCategory = new HashMap<>();
	}

	@Override
	public void onBackPressed() {
		// Back first clears a non-empty search, which makes the text watcher reload the full list;
		// only an empty search closes the screen.
		if (searchEditText.getText().length() > 0) {
			searchEditText.setText("");
		} else {
			this.finish();
		}
	}

	@Override
	protected void initListeners() {
		// An empty query loads every layer; this first load runs on the thread pool, while later
		// searches use execute() and so run on AsyncTask's serial executor.
		new LoadLayersTask("").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	@Override
	protected void initData() {
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		searchEditText.addTextChangedListener(new TextWatcher() {
			private final long delay = 500;
			private Timer timer = new Timer();

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Each edit cancels the pending timer and schedules a new one, so a load fires
				// only 500 ms after the last keystroke; typing three characters 200 ms apart gives
				// a single load, 500 ms after the third.
				timer.cancel();
				timer = new Timer();
				timer.schedule(
						new TimerTask() {
							@Override
							public void run() {
								// TimerTask runs on the timer's own thread, so work moves to the
								// UI thread, where AsyncTask must be started and views read.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// A skipped search is not lost: onLoaded compares the
										// current text with the query it finished and starts
										// another load if they differ.
										if (!loading) {
											new LoadLayersTask(searchEditText.getText().toString().trim()).execute();
										}
									}
								});
							}
						},
						delay
				);
			}
		});

		clearSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (searchEditText.getText().length() > 0) {
					// Emptying the field fires the text watcher, which reloads the unfiltered
					// list.
					searchEditText.setText("");
				}
				clearSearchButton.setVisibility(View.GONE);
			}
		});

		speechButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 2500 falls inside the range onActivityResult accepts for speech
				// results.
				AppHelper.startVoiceRecognition(LayersActivity.this, "\u0635\u062d\u0628\u062a \u06a9\u0646\u06cc\u062f", 2500);
			}
		});

		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

	}

	/**
	 * Rebuilds the whole list: one row per category with a divider between rows, while layer rows
	 * are built lazily on a category's first title click; expand set to true clicks every title at
	 * once so search results open already expanded.
	 */
	private void populateCategories(List<String> categories, HashMap<String, List<MapFeature>> layersByCategory, boolean expand) {
		categoryLayout.removeAllViews();

		// ساخت مشخصه‌ها و رنگ "جداکننده‌ها".
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(getBaseContext(), 1));
		// One LayoutParams is shared by all dividers: 1dp tall with 8dp left and 24dp right
		// margins.
		layoutParams.setMargins(DimenUtils.dpToPx(getBaseContext(), 8), 0, DimenUtils.dpToPx(getBaseContext(), 24), 0);
		final int separatorColor = getResources().getColor(R.color.separator);

		for (int i = 0; i < categories.size(); i++) {
			final String categoryName = categories.get(i);
			// بارگذاری و نمایش ردیف‌های دسته‌بندی ها.
			View itemView = LayoutInflater.from(getBaseContext()).inflate(R.layout.row_layers_category, null);
			final TextView tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
			final LinearLayout llDetail = (LinearLayout) itemView.findViewById(R.id.llDetail);
			final RelativeLayout rlDetail = (RelativeLayout) itemView.findViewById(R.id.rlDetail);
			// The tag records whether the detail area is expanded; it starts false and is flipped
			// on each title click.
			rlDetail.setTag(false);
			tvTitle.setTypeface(FontManager.getInstance(getBaseContext()).getLightTypeface());
			tvTitle.setText(categoryName);
			final Drawable expandIcon = getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_24dp);
			final Drawable collapseIcon = getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_24dp);
			tvTitle.setCompoundDrawablesWithIntrinsicBounds(collapseIcon, null, null, null);
			tvTitle.getCompoundDrawables()[0].mutate().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.SRC_ATOP);
			tvTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Layer rows are built only on the first click and only when the category has
					// features; later clicks just expand or collapse.
					if (llDetail.getChildCount() == 0 && layersByCategory.get(categoryName) != null && layersByCategory.get(categoryName).size() > 0) {
						// بارگذاری و نمایش ردیف‌های مربوط به زیر گروه ها.
						for (final MapFeature feature : layersByCategory.get(categoryName)) {
							final View view = LayoutInflater.from(LayersActivity.this.getBaseContext()).inflate(R.layout.row_layers_sub, null);
							TextView txtSubTitle = (TextView) view.findViewById(R.id.tvTitle);
							final SwitchCompat swcStatus = (SwitchCompat) view.findViewById(R.id.swcStatus);
							txtSubTitle.setTypeface(FontManager.getInstance(LayersActivity.this.getBaseContext()).getLightTypeface());
							txtSubTitle.setText(feature.getTitle());
							// تنظیم وضعیت مربوطه
							swcStatus.setChecked(LayerManager.getInstance(null).getLayerRegistry().isLayerEnabled(feature.getName()));
							view.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Tapping anywhere on the row flips the switch, which then
									// runs the change listener below.
									swcStatus.setChecked(!swcStatus.isChecked());
								}
							});
							swcStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
								@Override
								public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
									// فعال یا غیرفعال کردن لایه مربوط
									new ToggleLayerTask(feature, b).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							});
							llDetail.addView(view);
						}
					}  // ./ لود سایر ردیف ها

					// Collapsed state expands over 300 ms and shows the up arrow; expanded state
					// collapses and shows the down arrow.
					if (!(boolean) rlDetail.getTag()) {
						rlDetail.setTag(true);
						DimenUtils.expand(rlDetail, 300);
						tvTitle.setCompoundDrawablesWithIntrinsicBounds(expandIcon, null, null, null);
					} else {
						rlDetail.setTag(false);
						DimenUtils.collapse(rlDetail, 300);
						tvTitle.setCompoundDrawablesWithIntrinsicBounds(collapseIcon, null, null, null);
					}
					// The newly set arrow drawable is untinted, so the gray filter is applied
					// again.
					tvTitle.getCompoundDrawables()[0].mutate().setColorFilter(getResources().getColor(R.color.light_gray), PorterDuff.Mode.SRC_ATOP);

				}
			}); // ./ رویداد کلیک عنوان

			if (expand) {
				// performClick runs the same handler before the row is attached, building its
				// layer rows and starting the expand.
				tvTitle.performClick();
			}

			categoryLayout.addView(itemView);
			// Dividers go only between rows, so n categories give n-1 dividers.
			if (i < categories.size() - 1) {
				View divider = new View(this.getBaseContext());
				divider.setBackgroundColor(separatorColor);
				categoryLayout.addView(divider, layoutParams);
			}
		}

	}

	private class ToggleLayerTask extends AsyncTask<Void, Void, Void> {

		private MapFeature feature;
		private boolean enabled;

		ToggleLayerTask(MapFeature feature, boolean enabled) {
			this.feature = feature;
			this.enabled = enabled;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Runs the layer change off the UI thread; nothing is reported back to the screen.
			LayerManager.getInstance(null).toggleLayer(this.feature, this.enabled);
			return null;
		}
	}

	private class LoadLayersTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Trimmed search text; empty means load all layers.
		 */
		String query;

		public LoadLayersTask(String query) {
			super();
			this.query = query;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the UI thread before the background work starts, so the debounced search sees
			// it at once.
			loading = true;
			progressBar.setVisibility(View.VISIBLE);
			clearSearchButton.setVisibility(View.GONE);

			categoryNames.clear();
			layersByCategory.clear();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				if (query.length() > 0) {
					loadFiltered(query);
				} else {
					loadAll();
				}

			} catch (SQLException e) {
				// A database error is only logged; onPostExecute still runs and shows whatever
				// rows were collected, possibly none.
				e.printStackTrace();
			}
			return null;
		}

		private void loadAll() throws SQLException {
			Connection c = ServiceFactory.getConnection(LayersActivity.this);
			Statement stmt = c.createStatement();

			// Layers are joined to their categories, keeping non-main categories, layers with flag
			// -1, and links whose date window contains now, where a null bound is open; has_data
			// is true when the layer has a non-trap point.
			ResultSet rs = stmt.executeQuery("SELECT category.name as cat, layers.id, layers.name, `table`, type, isgamification, (EXISTS (SELECT id FROM points WHERE layer_id = layers.id and is_trap = 0)) AS has_data " +
					"FROM layers " +
					"     JOIN layers_categories AS cl ON (layers.id = cl.layer_id) " +
					"     JOIN category ON (category.id = cl.category_id)" +
					" WHERE (NOW() > cl.start_date OR cl.start_date IS NULL) AND (NOW() < cl.end_date OR cl.end_date IS NULL)" +
					" AND category.is_main = false" +
					" AND layers.flag = -1" +
					" ORDER BY category.`order`, cl.`order`");

			while (rs.next()) {
				// Keeps a row only if it has data and is not a point layer with an id below 10000:
				// id 42 "point" is skipped, id 10001 "point" is kept, id 42 "line" is kept. The
				// "point" test here is case-sensitive, while the switch lowercases.
				if (rs.getBoolean("has_data") && !(rs.getInt("id") < 10000 && "point".equals(rs.getString("type"))) )  {
					GeometryType gt;
					try {
						// Types are matched case-insensitively and unknown types become Custom; a
						// null type throws from toLowerCase and falls back to Point.
						switch (rs.getString("type").toLowerCase()) {
							case "point":
								gt = GeometryType.Point;
								break;
							case "line":
								gt = GeometryType.Line;
								break;
							case "polygon":
								gt = GeometryType.Polygon;
								break;
							case "online":
								gt = GeometryType.Online;
								break;
							default:
								gt = GeometryType.Custom;
								break;
						}
					} catch (NullPointerException ne) {
						gt = GeometryType.Point;
					}

					// The first row of a category registers its name, so categoryNames keeps query
					// order without duplicates.
					if (!layersByCategory.containsKey(rs.getString("cat"))) {
						layersByCategory.put(rs.getString("cat"), new ArrayList<MapFeature>());
						categoryNames.add(rs.getString("cat"));
					}

					// اگر داده ای نداشته باشد نبایستی آن را اضافه کنیم.
					layersByCategory.get(rs.getString("cat")).add(
							new MapFeature(
									rs.getString("table"),
									gt,
									rs.getString("name"),
									rs.getInt("id"),
									rs.getBoolean("has_data") || rs.getInt("id") > 9999 || !"point".equals(rs.getString("type")))
					);
				}
			}


			rs.close();

			c.close();
		}

		private void loadFiltered(String query) throws SQLException {
			Connection c = ServiceFactory.getConnection(LayersActivity.this);
			// Same selection as loadAll, further limited to rows whose category name, alternate
			// layer name or layer name matches parameter 1.
			PreparedStatement pstmt = c.prepareStatement("SELECT category.name as cat, layers.id, layers.name, `table`, type, isgamification, (EXISTS (SELECT * FROM points WHERE layer_id = layers.id and is_trap = 0)) AS has_data " +
					"FROM layers " +
					"     JOIN layers_categories AS cl ON (layers.id = cl.layer_id) " +
					"     JOIN category ON (category.id = cl.category_id)" +
					" WHERE (NOW() > cl.start_date OR cl.start_date IS NULL) AND (NOW() < cl.end_date OR cl.end_date IS NULL)" +
					" AND category.is_main = false" +
					" AND layers.flag = -1" +
					" AND (category.name LIKE ?1 OR layers.alter_name LIKE ?1 OR layers.name LIKE ?1)" +
					" ORDER BY category.`order`, cl.`order`");

			if (query.length() > 0) {
				// The text is wrapped for a substring match; "park" becomes "%park%".
				pstmt.setString(1, "%" + query + "%");
			}
			ResultSet rs = pstmt.executeQuery();

			while (rs.next()) {
				if (rs.getBoolean("has_data") && !(rs.getInt("id") < 10000 && "point".equals(rs.getString("type"))) )  {
					GeometryType gt;
					try {
						switch (rs.getString("type").toLowerCase()) {
							case "point":
								gt = GeometryType.Point;
								break;
							case "line":
								gt = GeometryType.Line;
								break;
							case "polygon":
								gt = GeometryType.Polygon;
								break;
							case "online":
								gt = GeometryType.Online;
								break;
							default:
								gt = GeometryType.Custom;
								break;
						}
					} catch (NullPointerException ne) {
						gt = GeometryType.Point;
					}

					if (!layersByCategory.containsKey(rs.getString("cat"))) {
						layersByCategory.put(rs.getString("cat"), new ArrayList<MapFeature>());
						categoryNames.add(rs.getString("cat"));
					}

					// اگر داده ای نداشته باشد نبایستی آن را اضافه کنیم.
					layersByCategory.get(rs.getString("cat")).add(
							new MapFeature(
									rs.getString("table"),
									gt,
									rs.getString("name"),
									rs.getInt("id"),
									rs.getBoolean("has_data") || rs.getInt("id") > 9999 || !"point".equals(rs.getString("type")))
					);
				}
			}

			rs.close();
			pstmt.close();
			c.close();
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// onPostExecute runs on the UI thread, so onLoaded may touch views and start the next
			// task.
			onLoaded(aVoid);
		}

		protected void onLoaded(Void aVoid) {
			loading = false;
			progressBar.setVisibility(View.GONE);
			// The copy stays with this list's click handlers after the next task clears the shared
			// map in onPreExecute.
			HashMap<String, List<MapFeature>> loadedLayers = new HashMap<>(layersByCategory);

			// Search results are shown expanded and with the clear button, while the full list
			// stays collapsed.
			if (query.length() > 0) {
				populateCategories(categoryNames, loadedLayers, true);
				clearSearchButton.setVisibility(View.VISIBLE);
			} else {
				populateCategories(categoryNames, loadedLayers, false);
			}

			// Catches text typed while this load ran: if "pa" finishes after the user has typed
			// "park", a load for "park" starts.
			String current = searchEditText.getText().toString().trim();
			if (!current.equals(query)) {
				new LoadLayersTask(current).execute();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && data != null) {
			// Accepts request codes 2500 to 2502; the speech button uses 2500.
			if (requestCode >= 2500 && requestCode < 2503) {
				ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// Takes the first recognition result; setting it fires the text watcher, which
				// starts a search.
				searchEditText.setText(thingsYouSaid.get(0));
			}
		}
	}
}
