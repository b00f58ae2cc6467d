/*
 * Builds the last step of the add-point form at run time from the metadata_dic rows of the
 * activity's layer, then saves the point and returns a result to the calling activity. Each row
 * becomes one widget whose view id is set to the row id. The add*Field methods prefill each widget
 * from savedValues and record it in a per-kind list. collectValues walks those lists to turn the
 * widgets back into an id-to-string map, which the back action stores in savedValues and savePoint
 * writes through PointDao before submitPoint queues a JobManager job. selectedColor and the "icon"
 * and "image" view tags are shared state that lets color, icon and image fields find and update
 * each other.
 */
package org.zenvevex.neshan.fragments.drawers.addpoint;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.adapter.popup.ImageSelectionAdapter;
import org.zenvevex.neshan.data.dao.PointDao;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.data.sender.JobManager;
import org.zenvevex.neshan.handler.ProfileManager;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.MapIcons;
import org.zenvevex.neshan.model.TextCount;
import org.zenvevex.neshan.tools.RegistrationDialog;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.util.BitmapUtils2;
import org.zenvevex.neshan.util.DimenUtils;
import org.talsario.core.MapPos;

public class AddPointStep4Fragment extends AddPointBaseFragment {
	/**
	 * Request code passed to requestPermissions when an image field is tapped without
	 * external-storage write permission.
	 */
	private static final int REQUEST_CAMERA_ACCESS_WRITE_STORAGE = 1;

	/**
	 * Table that receives every field view; it stays null until buildView runs, which is why
	 * setUserVisibleHint checks it before rebuilding.
	 */
	private TableLayout containerLayout;
	private Typeface typeface;
	private LinearLayout backLayout;

	/**
	 * Per-kind registries read by collectValues; every widget in them carries its metadata_dic row
	 * id as its view id, so that id is also the map key for its value.
	 */
	private List<CheckBox> checkBoxes;
	private List<EditText> textFields;
	private List<RadioGroup> radioGroups;
	private List<Spinner> spinners;
	/**
	 * Each inner list holds all boxes of one checkbox-list field, and every box in it has that
	 * field's row id.
	 */
	private List<List<CheckBox>> checkBoxGroups;
	private List<ImageButton> colorButtons;
	private List<LinearLayout> iconGroups;
	private List<ImageView> imageViews;

	/**
	 * -1 means no color chosen yet; color fields set it from their data, and icon fields tint the
	 * selected icon with it, using the validatation_red resource while it is still -1.
	 */
	private int selectedColor = -1;
	/**
	 * Row id to stored string, read only while loadFields builds widgets; loadFields clears it
	 * after a successful build, so values carry over to the next rebuild only if the back action
	 * refilled it.
	 */
	private Map<Integer, String> savedValues = new HashMap<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// One typeface from the font asset path, reused for every label, field and spinner row
		// this fragment creates.
		typeface = Typeface.createFromAsset(getActivity().getAssets(), getActivity().getResources().getString(R.string.font_path));

		// For point types 3, 6, 7, 11 and 8 the existing point's metadata is loaded so the form
		// opens prefilled; on any exception the error is only logged and savedValues keeps its
		// current contents.
		if (((AddPointActivity) getActivity()).getPointType() == 3
				|| ((AddPointActivity) getActivity()).getPointType() == 6
				|| ((AddPointActivity) getActivity()).getPointType() == 7
				|| ((AddPointActivity) getActivity()).getPointType() == 11
				|| ((AddPointActivity) getActivity()).getPointType() == 8) {
			try {
				savedValues = new PointDao(getActivity()).loadMetadata(((AddPointActivity) getActivity()).getPointId());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return buildView(inflater);
	}

	@Override
	public void setUserVisibleHint(boolean show) {
		super.setUserVisibleHint(show);
		// Each time the page becomes visible the table is emptied and rebuilt from the database
		// for the activity's current layer id; the null check covers the hint arriving before
		// onCreateView.
		if (show) {
			// Guards against the hint arriving before the fragment is attached or while it sits in
			// another activity, since the cast below needs an AddPointActivity.
			if (getActivity() != null) {
				if (isAdded()) {
					if (getActivity() instanceof AddPointActivity) {
						if (((AddPointActivity) getActivity()).getToolbar() != null) {
							((AddPointActivity) getActivity()).getToolbar().setTitle(getTitle());
						}
					}
				}
			}
			if (containerLayout != null) {
				containerLayout.removeAllViews();
				loadFields();
			}
		}
	}

	public String getTitle() {
		return getString(R.string.add_step_4_title);
	}

	private View buildView(LayoutInflater inflater) {
		View inflated = inflater.inflate(R.layout.fragment_add_point_step_4, null);
		containerLayout = (TableLayout) inflated.findViewById(R.id.containerLinearLayout);

		TextView nextTextView = (TextView) inflated.findViewById(R.id.nextTextView);
		TextView backTextView = (TextView) inflated.findViewById(R.id.backTextView);
		ImageView nextImageView = (ImageView) inflated.findViewById(R.id.nextImageView);
		ImageView backImageView = (ImageView) inflated.findViewById(R.id.backImageView);
		TextView hintTextView = (TextView) inflated.findViewById(R.id.hintTextView);
		LinearLayout nextLinearLayout = (LinearLayout) inflated.findViewById(R.id.nextLinearLayout);
		backLayout = (LinearLayout) inflated.findViewById(R.id.backLinearLayout);
		// Registries are recreated with each new view so they never point at widgets from an
		// earlier view.
		checkBoxes = new ArrayList<>();
		textFields = new ArrayList<>();
		radioGroups = new ArrayList<>();
		spinners = new ArrayList<>();
		checkBoxGroups = new ArrayList<>();
		iconGroups = new ArrayList<>();
		imageViews = new ArrayList<>();
		colorButtons = new ArrayList<>();

		hintTextView.setTypeface(typeface);
		nextTextView.setTypeface(typeface);
		backTextView.setTypeface(typeface);
		nextImageView.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
		backImageView.setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

		// Stores the current values in savedValues first so the next rebuild restores them, then
		// moves the pager by two pages when getPoints() is empty and by one otherwise, e.g. from
		// item 3 to 5 or to 4.
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				refreshValues();

				if (((AddPointActivity) getActivity()).getPoints().size() == 0) {
					((AddPointActivity) getActivity()).getViewPager().setCurrentItem(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() + 2, true);
				} else {
					((AddPointActivity) getActivity()).getViewPager().setCurrentItem(((AddPointActivity) getActivity()).getViewPager().getCurrentItem() + 1, true);
				}
			}
		});

		nextLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A stored user is required unless the point type is 12; the dialog's runnable
				// submits only if a user is stored by the time it runs, so dismissing without
				// registering submits nothing.
				if (!ProfileManager.hasStoredUser(getActivity()) && ((AddPointActivity) getActivity())
								.getPointType() != 12) {
					new RegistrationDialog(getActivity(), new Runnable() {
						@Override
						public void run() {
							if (ProfileManager.hasStoredUser(getActivity())) {
								submitPoint();
							}
						}
					}).show();
				} else {
					submitPoint();
				}
			}
		});

		// The root view has to be focusable and focused to receive key events, or the back-key
		// listener below would never fire.
		inflated.setFocusableInTouchMode(true);
		inflated.requestFocus();
		inflated.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts only on key release, so one press is handled once; on the pager's last page
				// it returns false and leaves the key to default handling, elsewhere it runs the
				// back action and consumes the key.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
					if (((AddPointActivity) getActivity()).getViewPager()
									.getCurrentItem() == ((AddPointActivity) getActivity()).getViewPager()
									.getAdapter().getCount() - 1) {
						return false;
					}
					backLayout.performClick();
					return true;
				}
				return false;
			}
		});

		// Type 11 hides the back control and builds the fields at once instead of waiting for the
		// visibility hint.
		if (((AddPointActivity) getActivity()).getPointType() == 11) {
			backLayout.setVisibility(View.GONE);
			loadFields();
		}
		return inflated;
	}

	private void refreshValues() {
		savedValues = collectValues();
	}

	/**
	 * Only the registries are cleared here; removing the old views is left to the caller, as
	 * setUserVisibleHint does before calling this.
	 */
	private void loadFields() {
		textFields.clear();
		checkBoxes.clear();
		checkBoxGroups.clear();
		spinners.clear();
		radioGroups.clear();
		iconGroups.clear();
		imageViews.clear();
		colorButtons.clear();

		try {
			PreparedStatement preparedStatement = ServiceFactory
					.getConnection(getActivity())
					.prepareStatement("select * from metadata_dic where layer_id = ? order by id");
			preparedStatement.setInt(1, ((AddPointActivity) getActivity()).getLayerId());

			ResultSet resultSet = preparedStatement.executeQuery();
			while (resultSet.next()) {
				String type = resultSet.getString("type");
				String fieldviewName = resultSet.getString("fieldviewName");
				String fieldName = resultSet.getString("fieldname");
				String data = resultSet.getString("data");
				int id = resultSet.getInt("id");

				// Type strings not matched by any case are skipped and produce no widget.
				switch (type) {
					case "text": {
						addTextField(fieldviewName, id, fieldName);
						break;
					}

					case "dropdown": {
						addDropdownField(fieldviewName, id, data);
						break;
					}

					case "checkboxlist": {
						addCheckboxListField(fieldviewName, id, data);
						break;
					}

					case "checkbox": {
						addCheckboxField(fieldviewName, id, data);
						break;
					}

					case "bigtext": {
						addBigTextField(fieldviewName, id, fieldName);
						break;
					}

					case "image": {
						addImageField(fieldviewName, id, data);
						break;
					}

					case "radiobutton": {
						addRadioField(fieldviewName, id, data);
						break;
					}

					case "icon": {
						addIconField(fieldviewName, id, data);
						break;
					}

					case "color": {
						addColorField(fieldviewName, id, data);
						break;
					}
				}
			}

			resultSet.close();
			preparedStatement.close();
			// Reached only after every row is built; on an SQLException savedValues stays filled
			// and the registries may hold only the fields built so far.
			savedValues.clear();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The button's id is the row id and its tag is the raw color string, which collectValues
	 * returns as the value; data must be a string Color.parseColor accepts, such as "#FF0000".
	 */
	private void addColorField(String fieldviewName, final int id, String data) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.metadata_colorgroup_container, null);

		TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		final ImageButton ibSetColor = (ImageButton) view.findViewById(R.id.ibSetColor);
		ibSetColor.setId(id);

		tvTitle.setTypeface(typeface);
		tvTitle.setText(fieldviewName);

		selectedColor = Color.parseColor(data);
		ibSetColor.setBackgroundColor(selectedColor);
		ibSetColor.setTag(data);

		// findViewWithTag returns only the first view tagged "icon", so only the first icon group
		// is recolored: its selected button ("1" tag prefix) gets selectedColor and the rest get
		// gray.
		if (containerLayout.findViewWithTag("icon") != null) {
			View icon = containerLayout.findViewWithTag("icon");
			int colorGray = getResources().getColor(R.color.gray);

			for (int i = 0; i < ((ViewGroup) icon).getChildCount(); ++i) {
				View child = ((ViewGroup) icon).getChildAt(i);
				if (child instanceof Button && child.getTag() != null) {

					String tag = (String) child.getTag();
					if (tag.startsWith("1")) {
						((Button) child).getCompoundDrawables()[2].setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
					} else {
						((Button) child).getCompoundDrawables()[2].setColorFilter(colorGray, PorterDuff.Mode.SRC_ATOP);
					}
				}
			}
		}

		// Opens a dialog of swatches from dialog_color, made of rows of RelativeLayouts whose
		// first child is the swatch; each swatch's tag holds its color string.
		ibSetColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Dialog dialog = new Dialog(getActivity());
				Window window = dialog.getWindow();
				window.requestFeature(Window.FEATURE_NO_TITLE);
				window.setBackgroundDrawable(new ColorDrawable(0));

				dialog.setCanceledOnTouchOutside(true);
				dialog.setCancelable(true);
				dialog.setContentView(R.layout.dialog_color);

				LinearLayout llBase = (LinearLayout) dialog.findViewById(R.id.llBase);
				for (int i = 0; i < llBase.getChildCount(); i++) {
					if (llBase.getChildAt(i) instanceof LinearLayout) {
						for (int j = 0; j < ((LinearLayout) llBase.getChildAt(i)).getChildCount(); j++) {
							final View child = ((LinearLayout) llBase.getChildAt(i)).getChildAt(j);
							if (child instanceof RelativeLayout) {
								((RelativeLayout) child).getChildAt(0).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										// A swatch click changes anything only when an icon group
										// is present; then it updates selectedColor, retints the
										// icons, copies the color to the button's background and
										// tag, and closes the dialog.
										if (containerLayout.findViewWithTag("icon") != null) {
											View gallery = containerLayout.findViewWithTag("icon");
											int colorGray = getResources().getColor(R.color.gray);
											selectedColor = Color.parseColor((String) view.getTag());

											for (int i = 0; i < ((ViewGroup) gallery).getChildCount(); ++i) {
												View child = ((ViewGroup) gallery).getChildAt(i);
												if (child instanceof Button && child.getTag() != null) {

													String tag = (String) child.getTag();
													if (tag.startsWith("1")) {
														((Button) child).getCompoundDrawables()[2].setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
													} else {
														((Button) child).getCompoundDrawables()[2].setColorFilter(colorGray, PorterDuff.Mode.SRC_ATOP);
													}
												}
											}

											ibSetColor.setBackgroundColor(selectedColor);
											ibSetColor.setTag(view.getTag());
											dialog.cancel();
										}
									}
								});
							}
						}
					}
				}

				dialog.show();
			}
		});

		// A saved color replaces the default from data and retints the icon group the same way.
		if (savedValues.containsKey(id)) {
			selectedColor = Color.parseColor(savedValues.get(id));
			ibSetColor.setBackgroundColor(selectedColor);
			ibSetColor.setTag(savedValues.get(id));

			int colorGray = getResources().getColor(R.color.gray);
			if (containerLayout.findViewWithTag("icon") != null) {
				View icon = containerLayout.findViewWithTag("icon");
				for (int i = 0; i < ((ViewGroup) icon).getChildCount(); ++i) {
					View child = ((ViewGroup) icon).getChildAt(i);
					if (child instanceof Button && child.getTag() != null) {
						String tag = (String) child.getTag();
						if (tag.startsWith("1")) {
							((Button) child).getCompoundDrawables()[2].setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
						} else {
							((Button) child).getCompoundDrawables()[2].setColorFilter(colorGray, PorterDuff.Mode.SRC_ATOP);
						}
					}
				}
			}
		}
		colorButtons.add(ibSetColor);
		containerLayout.addView(view);
	}

	/**
	 * data holds comma-separated "name:title" pairs, e.g. "park:Park,cafe:Cafe" gives two buttons
	 * titled Park and Cafe that show the park and cafe icons; each entry needs a colon or the
	 * split index 1 throws.
	 */
	private void addIconField(String fieldviewName, final int id, String data) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.metadata_icongroup_container, null);

		TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		final LinearLayout llBase = (LinearLayout) view.findViewById(R.id.llBase);
		llBase.setId(id);
		// The "icon" tag lets color fields and their dialog find this group in the table.
		llBase.setTag("icon");

		tvTitle.setTypeface(typeface);
		tvTitle.setText(fieldviewName);

		List<String> icons = Arrays.asList(data.split(","));
		List<String> layerNames = new ArrayList<>();
		List<String> layerTitles = new ArrayList<>();
		for (String icon : icons) {
			layerTitles.add(icon.split(":")[1]);
			layerNames.add(icon.split(":")[0]);
		}

		final int grayColor = getResources().getColor(R.color.gray);
		for (int i = 0; i < icons.size(); i++) {
			Button button = (Button) LayoutInflater.from(getActivity()).inflate(R.layout.metadata_icongroup, null);
			button.setTypeface(typeface);
			button.setText(layerTitles.get(i));

			// MapIcons must return a BitmapDrawable for the layer name; its bitmap is scaled to a
			// 32dp square and used as the button's right-side compound drawable, which is index 2
			// in getCompoundDrawables.
			Bitmap icon = ((BitmapDrawable) MapIcons.getIcon(getActivity(), layerNames.get(i))).getBitmap();

			int _32dp = DimenUtils.dpToPx(getContext(), 32F);

			icon = Bitmap.createScaledBitmap(icon, _32dp, _32dp, false);
			BitmapDrawable dr = new BitmapDrawable(getResources(), icon);

			// The first button starts out selected, tinted with selectedColor or with the
			// validatation_red resource while no color is set.
			int color = selectedColor == -1 ? getResources().getColor(R.color.validatation_red) : selectedColor;

			// Tag prefix "1_" marks the selected icon, "0_" the others
			button.setCompoundDrawablesWithIntrinsicBounds(null, null, dr, null);
			if (i == 0) {
				button.getCompoundDrawables()[2].setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
				button.setTag("1_" + layerNames.get(i));
			} else {
				button.getCompoundDrawables()[2].setColorFilter(grayColor, PorterDuff.Mode.SRC_ATOP);
				button.setTag("0_" + layerNames.get(i));
			}
			// Grays every button and turns its tag prefix to "0", then tints the tapped button and
			// turns its prefix to "1", so exactly one button is selected; e.g. "1_park" becomes
			// "0_park" and a tapped "0_cafe" becomes "1_cafe".
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Fixing the color on the first tap means later icon tints use the same value
					// even if no color field set one.
					if (selectedColor == -1) {
						selectedColor = getResources().getColor(R.color.validatation_red);
					}

					for (int i = 0; i < llBase.getChildCount(); ++i) {
						View child = llBase.getChildAt(i);
						if (child instanceof Button) {
							((Button) child).getCompoundDrawables()[2].setColorFilter(grayColor, PorterDuff.Mode.SRC_ATOP);
							child.setTag("0" + ((String) child.getTag()).substring(1));
						}

						((Button) view).getCompoundDrawables()[2].setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
					}
					view.setTag("1" + ((String) view.getTag()).substring(1));
				}
			});
			llBase.addView(button);
		}

		// Restore: every icon goes gray, then the one whose tag names exactly the saved layer is
		// selected.
		if (savedValues.containsKey(id)) {
			for (int i = 0; i < llBase.getChildCount(); ++i) {
				View child = llBase.getChildAt(i);
				if (child instanceof Button) {
					((Button) child).getCompoundDrawables()[2].setColorFilter(grayColor, PorterDuff.Mode.SRC_ATOP);
					child.setTag("0" + ((String) child.getTag()).substring(1));
				}
			}
			// substring(2) drops the "0_" prefix, e.g. "0_cafe" gives "cafe"; if no name matches
			// the saved value, every icon stays gray and nothing is selected.
			for (int i = 0; i < llBase.getChildCount(); ++i) {
				View child = llBase.getChildAt(i);
				if (child instanceof Button && ((String) child.getTag()).substring(2).equals(savedValues.get(id))) {
					((Button) child).getCompoundDrawables()[2].setColorFilter(selectedColor == -1 ? getResources().getColor(R.color.validatation_red) : selectedColor, PorterDuff.Mode.SRC_ATOP);
					child.setTag("1" + ((String) child.getTag()).substring(1));
				}
			}
		}
		iconGroups.add(llBase);
		containerLayout.addView(view);
	}

	/**
	 * Radio options come from comma-separated data; a button is checked when its text equals the
	 * saved value exactly.
	 */
	private void addRadioField(String fieldviewName, int id, String data) {

		View view = LayoutInflater.from(getActivity()).inflate(R.layout.metadata_radiogroup_container, null);

		TextView textView = (TextView) view.findViewById(R.id.metaradiogroup_container_NameLable);
		textView.setTypeface(typeface);
		textView.setText(fieldviewName);

		List<String> strings = splitOptions(data);
		RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.metadata_radiogroup_container);
		radioGroup.setId(id);

		for (String s : strings) {

			RadioButton radioButton = (RadioButton) LayoutInflater.from(getActivity()).inflate(R.layout.metadata_radiobutton, null);
			radioButton.setText(s);
			radioGroup.addView(radioButton);
			if (savedValues.containsKey(id) && savedValues.get(id).equals(s)) {
				// Checking after addView lets the group record this button as its checked one,
				// which collectValues reads back through getCheckedRadioButtonId.
				radioButton.setChecked(true);
			}
		}

		radioGroups.add(radioGroup);
		containerLayout.addView(view);
	}

	/**
	 * The spinner gets the row id and its options; a saved value selects its index, e.g. data
	 * "a,b,c" with saved "b" selects position 1, and an unmatched value leaves the default first
	 * position.
	 */
	private void addDropdownField(String fieldviewName, int id, String data) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.metadata_spinner, null);

		Spinner spinner = (Spinner) view.findViewById(R.id.metaspinner_spinner);
		TextView textView = (TextView) view.findViewById(R.id.metaspinner_NameLable);

		textView.setTypeface(typeface);
		textView.setText(fieldviewName);

		final ArrayList<String> strings = splitOptions(data);
		CategoryAdapter adapter = new CategoryAdapter(getActivity());
		adapter.addAll(strings);
		spinner.setAdapter(adapter);
		spinner.setId(id);

		if (savedValues.containsKey(id)) {
			int i = strings.indexOf(savedValues.get(id));
			if (i != -1) {
				spinner.setSelection(i);
			}
		}

		spinners.add(spinner);
		containerLayout.addView(view);
	}

	/**
	 * Every box gets the same row id, and the boxes are kept together as one group so
	 * collectValues can join their labels into a single value.
	 */
	private void addCheckboxListField(String fieldviewName, int id, String data) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.metadata_checkbox_container, null);
		TextView nameLabel = (TextView) view.findViewById(R.id.metacheck_container_NameLable);
		nameLabel.setText(fieldviewName);
		nameLabel.setTypeface(typeface);
		List<String> strings = splitOptions(data);
		LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.metadata_checkbox_container);

		List<CheckBox> tempCheckBoxes = new ArrayList<>();

		for (String s : strings) {
			LayoutInflater layInflater = LayoutInflater.from(getActivity());
			View lay = layInflater.inflate(R.layout.metadata_checkbox, null);
			CheckBox checkBox = (CheckBox) lay.findViewById(R.id.metadata_Checkbox);
			checkBox.setText(s);
			checkBox.setId(id);
			checkBox.setTypeface(typeface);
			// A box is checked when its label is one of the comma separated entries of the saved
			// string, e.g. saved "a,c," checks "a" and "c".
			if (savedValues.containsKey(id) && Arrays.asList(savedValues.get(id).split(",")).contains(s)) {
				checkBox.setChecked(true);
			}
			tempCheckBoxes.add(checkBox);
			linearLayout.addView(lay);
		}
		checkBoxGroups.add(tempCheckBoxes);
		containerLayout.addView(view);
	}

	/**
	 * The label is the display name and the tag keeps data, which collectValues stores when the
	 * box is checked; any saved entry for the id checks the box whatever its content.
	 */
	private void addCheckboxField(String fieldviewName, int id, String data) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View fieldView = inflater.inflate(R.layout.metadata_checkbox, null);

		CheckBox checkBox = (CheckBox) fieldView.findViewById(R.id.metadata_Checkbox);
		checkBox.setText(fieldviewName);
		checkBox.setId(id);
		checkBox.setTypeface(typeface);
		checkBox.setTag(data);

		if (savedValues.containsKey(id)) {
			checkBox.setChecked(true);
		}

		checkBoxes.add(checkBox);

		containerLayout.addView(fieldView);
	}

	private void addTextField(String fieldviewName, int id, String fieldName) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View fieldView = inflater.inflate(R.layout.metadata_textbox, null);
		TextView textview = (TextView) fieldView.findViewById(R.id.metatext_NameLable);
		textview.setText(fieldviewName);
		textview.setTypeface(typeface);
		EditText editText = (EditText) fieldView.findViewById(R.id.metatext_Name);
		editText.setTypeface(typeface);
		editText.setId(id);

		// A "title" field starts with the layer title, or "-" when the title is null or contains
		// "null" in any letter case; a saved value then replaces it.
		if ("title".equals(fieldName)) {
			String title = MapIcons.getLayerTitle(getActivity(), ((AddPointActivity) getActivity()).getLayerId());
			if (title == null || title.toLowerCase(Locale.US).contains("null")) {
				title = "-";
			}
			editText.setText(title);
		}

		if (savedValues.containsKey(id)) {
			editText.setText(savedValues.get(id));
		}

		textFields.add(editText);

		containerLayout.addView(fieldView);
	}

	private void addBigTextField(String fieldviewName, int id, String fieldName) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View fieldView = inflater.inflate(R.layout.metadata_bigtextbox, null);
		TextView textview = (TextView) fieldView.findViewById(R.id.metatext_NameLable);
		textview.setText(fieldviewName);
		textview.setTypeface(typeface);
		EditText editText = (EditText) fieldView.findViewById(R.id.metatext_Name);
		editText.setTypeface(typeface);
		editText.setId(id);

		// The bigtext title starts as the layer title plus a space, with the cursor placed at the
		// end; a saved value replaces it.
		if ("title".equals(fieldName)) {
			String layerTitle = MapIcons.getLayerTitle(getActivity(), ((AddPointActivity) getActivity()).getLayerId());
			editText.setText(layerTitle + " ");
			editText.setSelection(editText.length());
		}

		if (savedValues.containsKey(id)) {
			editText.setText(savedValues.get(id));
		}

		textFields.add(editText);

		containerLayout.addView(fieldView);
	}

	private void addImageField(String fieldviewName, int id, String data) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View fieldView = inflater.inflate(R.layout.metadata_imagebox, null);
		// The "image" tag on the container is how setImage finds this field later.
		fieldView.setTag("image");
		TextView textview = (TextView) fieldView.findViewById(R.id.metatext_NameLable);
		textview.setText(fieldviewName);
		textview.setTypeface(typeface);

		final ImageView imageView = (ImageView) fieldView.findViewById(R.id.metaimage_Name);
		imageView.setId(id);

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// On API 23 and above a missing write permission is requested, but the source menu
				// opens right away without waiting for the answer.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE},
										REQUEST_CAMERA_ACCESS_WRITE_STORAGE);
					}
				}
				showImageSourceMenu(imageView);
			}
		});
		// A saved value is an image URI string; it is shown and kept as the tag, since the tag is
		// what collectValues reads.
		if (savedValues.containsKey(id)) {
			imageView.setImageBitmap(BitmapUtils2.loadBitmap(getContext(), Uri.parse(savedValues.get(id))));
			imageView.setTag(savedValues.get(id));
		}
		imageViews.add(imageView);

		containerLayout.addView(fieldView);
	}

	/**
	 * Loads the bitmap at path and puts it, with path as its tag, on every direct ImageView child
	 * of the first view tagged "image", so with several image fields only the first one changes.
	 */
	public void setImage(String path) {
		Uri fromFile = Uri.parse(path);

		Bitmap loadBitmap = BitmapUtils2.loadBitmap(getContext(), fromFile);

		View viewWithTag = containerLayout.findViewWithTag("image");

		if (viewWithTag != null) {
			if (viewWithTag instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) viewWithTag).getChildCount(); i++) {
					if (((ViewGroup) viewWithTag).getChildAt(i) instanceof ImageView) {
						((ImageView) ((ViewGroup) viewWithTag).getChildAt(i)).setImageBitmap(loadBitmap);
						((ViewGroup) viewWithTag).getChildAt(i).setTag(path);
					}
				}
			}
		}
	}

	/**
	 * Item 0 opens the camera with request code 6001 and keeps the returned file path on the
	 * activity's cameraFilePath; item 1 opens the gallery with request code 6002.
	 */
	private void showImageSourceMenu(View targetView) {
		ListPopupWindow listPopupWindow = new ListPopupWindow(getActivity());
		ImageSelectionAdapter adapter = new ImageSelectionAdapter(getActivity());

		adapter.add(new TextCount(getString(R.string.image_from_camera), R.drawable.ic_camera_white_24dp));
		adapter.add(new TextCount(getString(R.string.image_from_gallery), R.drawable.ic_insert_photo_white_24dp));
		listPopupWindow.setAdapter(adapter);
		listPopupWindow.setAnchorView(targetView);
		listPopupWindow.setModal(true);

		listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				switch (i) {
					case 0: {
						((AddPointActivity) getActivity()).cameraFilePath = BitmapUtils2.openCamera(getActivity(), getActivity(), 6001);
						break;
					}

					case 1: {
						BitmapUtils2.openGallery(getActivity(), getActivity(), 6002);
						break;
					}
				}
			}
		});

		listPopupWindow.show();
	}

	/**
	 * String.split drops trailing empty strings, so "a,b," gives [a, b] while "" gives one empty
	 * option.
	 */
	private ArrayList<String> splitOptions(String options) {
		ArrayList<String> optionsArray = new ArrayList<>();
		optionsArray.addAll(Arrays.asList(options.split(",")));
		return optionsArray;
	}

	/**
	 * savePoint returns 0 on failure, and then nothing follows: no job, no result, no toast, and
	 * the activity stays open.
	 */
	private void submitPoint() {

		int pointId = savePoint();

		if (pointId > 0) {

			// Types 3, 7 and 11 queue an edit job linking the saved id to the activity's point id;
			// type 8 queues an add job for the new point, then removes the old point's job and its
			// local record; type 12 queues nothing; every other type queues an add job.
			switch (((AddPointActivity) getActivity()).getPointType()) {
				case 3:
				case 7:
				case 11: {
					JobManager.getInstance(getActivity()).editPointJob(pointId, ((AddPointActivity) getActivity()).getPointId());
					break;
				}

				case 8: {
					JobManager.getInstance(getActivity()).addPointJob(pointId);
					try {
						JobManager.getInstance(getActivity()).deletePointJob(((AddPointActivity) getActivity()).getPointId());
						new PointDao(getActivity()).deletePoint(((AddPointActivity) getActivity()).getPointId());
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}

				case 12: {
					break;
				}

				default: {
					JobManager.getInstance(getActivity()).addPointJob(pointId);
					break;
				}
			}

			Intent intent = new Intent();

			intent.putExtra("layer_id", ((AddPointActivity) getActivity()).getLayerId());

			// Type 8 reports point_id -1 because its original point was just deleted above.
			if (((AddPointActivity) getActivity()).getPointType() == 8) {
				intent.putExtra("point_id", -1);
			} else {
				intent.putExtra("point_id", ((AddPointActivity) getActivity()).getPointId());
			}
			intent.putExtra("x", ((AddPointActivity) getActivity()).getPointX());
			intent.putExtra("y", ((AddPointActivity) getActivity()).getPointY());

			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();

			// Type 12 shows the event message and every other type the point message.
			if (((AddPointActivity) getActivity()).getPointType() == 12) {
				Toast.makeText(getActivity(),
								R.string.event_successfully_added,
								Toast.LENGTH_SHORT
				).show();
			} else {
				Toast.makeText(getActivity(),
								R.string.point_successfully_added,
								Toast.LENGTH_SHORT
				).show();
			}
		}
	}

	/**
	 * Types 3, 11 and 7 update the existing point through refreshPoint, while other types create a
	 * new point credited to the current user's player id and full name.
	 */
	private int savePoint() {
		try {
			Map<Integer, String> savedFields = collectValues();

			MapPos mapPos = new MapPos(((AddPointActivity) getActivity()).getPointX(), ((AddPointActivity) getActivity()).getPointY());

			PointDao pointDao = new PointDao(getActivity());
			UserProfile me = UserProfile.getInstance(getActivity());

			int pointId;
			if (((AddPointActivity) getActivity()).getPointType() == 3
					|| ((AddPointActivity) getActivity()).getPointType() == 11
					|| ((AddPointActivity) getActivity()).getPointType() == 7) {
				pointId = pointDao.refreshPoint(((AddPointActivity) getActivity()).getPointId(), mapPos, savedFields);
				pointDao.setValidated(((AddPointActivity) getActivity()).getPointId(), 1);
			} else {
				pointId = pointDao.savePoint(mapPos, ((AddPointActivity) getActivity()).getLayerId(), true, me.getPlayerId(), me
								.getFullName(),
								0,
								0,
								0,
								null,
								0,
								savedFields,
								false
				);
			}

			// The id returned by refreshPoint or savePoint is marked validated too, in addition to
			// the original point id already marked on the update path.
			pointDao.setValidated(pointId, 1);

			return pointId;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception gives 0, which submitPoint treats as failure.
		return 0;
	}

	/**
	 * Values are keyed by row id and empty or blank values are left out, so a missing key means no
	 * answer; since every row id is unique, the loops never overwrite each other.
	 */
	private Map<Integer, String> collectValues() {

		Map<Integer, String> results = new HashMap<>();

		for (ImageButton button : colorButtons) {
			// Color fields are always recorded, using the button's tag string.
			results.put(button.getId(), String.valueOf(button.getTag()));
		}

		for (LinearLayout linearLayout : iconGroups) {
			int id = linearLayout.getId();
			for (int i = 0; i < linearLayout.getChildCount(); ++i) {
				View child = linearLayout.getChildAt(i);
				if (child instanceof Button && child.getTag() != null) {
					String tag = (String) child.getTag();
					if (tag.startsWith("1")) {
						// Only the "1"-prefixed button counts, and its tag minus the two-character
						// prefix becomes the value.
						results.put(id, ((String) child.getTag()).substring(2));
					}
				}
			}
		}

		for (ImageView imageView : imageViews) {
			int id = imageView.getId();

			if (imageView.getTag() != null && imageView.getTag() instanceof String) {
				try {
					results.put(id, (String) imageView.getTag());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		for (EditText editText : textFields) {
			int id = editText.getId();

			String text;
			// A title field left empty falls back to the layer title; getFieldName runs one
			// database query for each text field.
			if ("title".equals(getFieldName(id)) && editText.getText().length() == 0) {
				text = MapIcons.getLayerTitle(getActivity(), ((AddPointActivity) getActivity()).getLayerId());
			} else {
				text = editText.getText().toString();
			}

			if (text != null && !text.trim().equals("")) {
				results.put(id, text);
			}
		}

		for (List<CheckBox> checkBoxList : checkBoxGroups) {
			int id = checkBoxList.get(0).getId();

			String title = "";
			for (CheckBox checkBox : checkBoxList) {
				if (checkBox.isChecked()) {
					// Checked labels are each followed by a comma, e.g. boxes a and c checked give
					// "a,c,", the same format the restore code splits again.
					title += checkBox.getText() + ",";
				}
			}

			if (!title.trim().equals("")) {
				results.put(id, title);
			}
		}

		for (CheckBox checkBox : checkBoxes) {
			int id = checkBox.getId();

			if (checkBox.isChecked()) {
				String s = checkBox.getText().toString();
				if (!s.trim().equals("")) {
					// A checked single box stores its data tag, and falls back to its label when
					// no string tag is set.
					if (checkBox.getTag() != null && checkBox.getTag() instanceof String) {
						results.put(id, (String) checkBox.getTag());
					} else {
						results.put(id, s);
					}
				}
			}
		}

		for (Spinner spinner : spinners) {
			int id = spinner.getId();

			// The spinner's current item is stored even if the user never changed it, so a
			// non-empty first option is always recorded.
			String selectedItem = spinner.getAdapter()
							.getItem(spinner.getSelectedItemPosition())
							.toString();

			if (selectedItem != null && !selectedItem.trim().equals("")) {
				results.put(id, selectedItem);
			}
		}

		for (RadioGroup radioGroup : radioGroups) {
			int id = radioGroup.getId();
			// Groups with nothing checked report -1 here and are skipped.
			if (radioGroup.getCheckedRadioButtonId() == -1) {
				continue;
			}

			String s = ((RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()))
							.getText()
							.toString();

			if (!s.trim().equals("")) {
				results.put(id, s);
			}
		}

		return results;
	}

	/**
	 * Returns the row's fieldName, or "" when no row matches or the query throws an SQLException.
	 */
	private String getFieldName(int id) {
		try {
			PreparedStatement preparedStatement = ServiceFactory
							.getConnection(getActivity())
							.prepareStatement("select fieldName from metadata_dic where id = ?");
			preparedStatement.setInt(1, id);

			ResultSet resultSet = preparedStatement.executeQuery();
			String fieldName = "";
			if (resultSet.next()) {
				fieldName = resultSet.getString(1);
			}
			resultSet.close();
			preparedStatement.close();
			return fieldName;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The same row layout serves both the closed spinner and its dropdown, so both use the custom
	 * typeface; the typeface is set only when a row is first inflated and is kept when a row is
	 * reused.
	 */
	private class CategoryAdapter extends ArrayAdapter<String> {

		public CategoryAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.row_add_point_category, null);
				((TextView) convertView.findViewById(R.id.simple_list_item_text)).setTypeface(typeface);
			}

			((TextView) convertView.findViewById(R.id.simple_list_item_text)).setText(getItem(position));
			return convertView;
		}
	}
}
