/*
 * Builds a drawer menu of map options from the application's item list and switches each option on
 * or off through RightMenuHandler. On/off states are stored in PreferenceStore under
 * ScreenId.RightMenu5, keyed by StringUtils.toKey of the item name. createView binds the views and
 * builds the colour matrices. initData starts LoadMenuTask, which sorts and filters the items and
 * builds the rows on the UI thread, then chains LayerCountTask to show a layer count read from the
 * database. Clicks and restored states go through MenuItemToggleTask, which runs the handler off
 * the UI thread and then recolours the row.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.h2gis.utilities.SFSUtilities;
import org.zenvevex.neshan.activities.LayersActivity;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.core.NeshanFragment;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.handler.RightMenuHandler;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.MapIcons;
import org.zenvevex.neshan.layers.LayerManager;
import org.zenvevex.neshan.model.core.RightMenuItem;
import org.zenvevex.neshan.model.core.RightMenuItemType;
import org.zenvevex.neshan.tools.ScreenId;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.util.DimenUtils;
import org.zenvevex.neshan.util.FontManager;
import org.zenvevex.neshan.util.MapLayers;
import org.zenvevex.neshan.util.PreferenceStore;
import org.zenvevex.neshan.util.StringUtils;

public class RightDrawerFragment4 extends NeshanFragment {
    private ImageButton clearMapButton;
    private TextView titleView;
    private View otherLayerView;
    private TextView layerCountView;
    private LinearLayout menuLayout;

    private RightMenuHandler menuItemHandler;
    /**
     * Holds one entry per normal row, including rows nested under expanders, in the order they
     * were built. Each entry's tag is its RightMenuItem. Separators and expander headers are never
     * added, so the loops below can read every tag as a RightMenuItem.
     */
    List<View> menuViews;

    /**
     * Both matrices are built in createView. The grayscale one marks asset icons of switched-off
     * items, and the full-colour one restores them when the item is switched on.
     */
    private ColorMatrix fullColorMatrix;
    private ColorMatrix grayscaleMatrix;

    /**
     * Static, so the flag is shared by every instance of this fragment and stays set for the life
     * of the process once the title tap sequence succeeds.
     */
    public static boolean easterEggUnlocked = false;

    @Override
    protected void bindListeners() {
        // clear map button
        clearMapButton.setOnClickListener(view -> clearAllMenuItems(view));

        // Easter egg!
        titleView.setOnClickListener(new View.OnClickListener() {
            // These counters live in the listener instance, so they reset only when bindListeners
            // installs a new listener.
            long lastClickTime = 0L;
            int clickBurst = 0;
            int successfulBursts = 0;

            @Override
            public void onClick(View view) {
                // Taps made while the map zoom is below 18.5 are dropped before any counter
                // changes, so they neither extend nor break a burst.
                if (((MainActivity2)getActivity()).getMapView().getZoom() < 18.5)
                    return;

                // A tap within 1000 ms of the previous tap extends the current burst. A slower tap
                // starts a new burst at 1.
                if (System.currentTimeMillis() - lastClickTime < 1000) {
                    clickBurst++;
                    lastClickTime = System.currentTimeMillis();
                } else {
                    lastClickTime = System.currentTimeMillis();
                    clickBurst = 1;
                }
                // Worked trace: five quick taps give clickBurst 5 and successfulBursts 1. A pause
                // of over a second, then five more quick taps, give successfulBursts 2. A sixth
                // quick tap in either burst pushes clickBurst to 6 and resets successfulBursts to
                // 0.
                if (clickBurst == 5)
                    successfulBursts++;

                if (clickBurst > 5)
                    successfulBursts = 0;
                // While successfulBursts stays at 2, each later tap that does not overflow a burst
                // shows the toast again.
                if (successfulBursts == 2) {
                    easterEggUnlocked = true;
                    Toast.makeText(getActivity(), "OK!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        otherLayerView.setOnClickListener(view -> openLayersScreen(view));
    }

    /**
     * Walks every normal row and skips sticky items. Each row whose stored state, defaulting to
     * the item's active flag, is on gets a toggle-off task with saveState true, so the off state
     * is persisted once the handler reports a change.
     */
    private void clearAllMenuItems(View view) {
        for (View item : menuViews) {
            RightMenuItem menuItem = (RightMenuItem) item.getTag();
            if (menuItem.sticky)
                continue;
            boolean selected = PreferenceStore.getInstance(getActivity()).getBoolean(ScreenId.RightMenu5,
                    StringUtils.toKey(menuItem.name), menuItem.active);
            if (selected)
                runToggleTask(item, menuItem, false, true);
        }

        // Runs right after the tasks are queued, not after they finish, so it and the toast may
        // take effect before the per-row handlers do. It switches off every layer in the registry,
        // not only the ones that have rows here.
        LayerManager.getInstance((MainActivity2)getActivity()).getLayerRegistry().setAllLayersEnabled(false);
        Toast.makeText(getActivity(),
                "\u0647\u0645\u0647 \u0644\u0627\u06cc\u0647\u200c\u0647\u0627 \u063a\u06cc\u0631\u0641\u0639\u0627\u0644 \u0634\u062f\u0646\u062f",
                Toast.LENGTH_SHORT).show();
    }

    private void openLayersScreen(View view) {
        Intent intent = new Intent(getActivity(), LayersActivity.class);
        startActivity(intent);
    }

    @Override
    protected void initData() {
        // The menu is loaded asynchronously. Rows appear one by one through LoadMenuTask's
        // progress updates.
        LoadMenuTask task = new LoadMenuTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void initViews() {
        // mutate() gives this button its own drawable state, so the theme-colour tint does not
        // spread to other views sharing the same background resource.
        clearMapButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color),
                PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    protected View createView(android.view.LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.right_drawer_fragment_2, null);

        ((MainActivity2)getActivity()).setRightDrawerFragment(this);

        clearMapButton = (ImageButton) view.findViewById(R.id.ibClearMap);
        titleView = (TextView) view.findViewById(R.id.tvTitle);
        otherLayerView = view.findViewById(R.id.vOtherLayer);
        layerCountView = (TextView) view.findViewById(R.id.tvLayerCount);

        menuLayout = (LinearLayout) view.findViewById(R.id.llMenu);
        menuItemHandler = new RightMenuHandler((MainActivity2) getActivity());
        menuViews = new ArrayList<>();

        grayscaleMatrix = new ColorMatrix();
        // Saturation 0 removes all colour. The matrix built with saturation 1 below leaves colours
        // unchanged.
        grayscaleMatrix.setSaturation(0); // Make color washed out
        fullColorMatrix = new ColorMatrix();
        fullColorMatrix.setSaturation(1);

        return view;
    }

    /**
     * Parses the "yyyy MM dd" form in the English locale, which gives midnight local time of that
     * day. The item counts as expired once the current time passes that instant. A string that
     * fails to parse leaves expired at true, so the item is treated as expired.
     */
    private boolean isDateExpired(String customDateStr) {
        boolean expired = true;
        try {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat("yyyy MM dd", Locale.ENGLISH);
            Date date = format.parse(customDateStr);
            c.setTime(date);
            if (System.currentTimeMillis() > c.getTimeInMillis())
                expired = true;
            else
                expired = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return expired;
    }

    /**
     * Builds one row for an item, recursing into expander children. Separators and expander
     * headers are only added to the layout. Normal rows are also recorded in menuViews and have
     * their saved state applied immediately.
     */
    private void addMenuItemRow(final RightMenuItem menuItem, LinearLayout menuLayout) {
        if (menuItem.type == RightMenuItemType.separator) {
            // create separator
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(getActivity(), 1));
            // The separator is 1 dp tall and full width, with 8 dp left and 24 dp right margins,
            // drawn as a coloured ImageButton background.
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(lp);
            lp2.setMargins(DimenUtils.dpToPx(getActivity(), 8), 0, DimenUtils.dpToPx(getActivity(), 24), 0);
            View separator = new ImageButton(getActivity());
            separator.setBackgroundColor(getResources().getColor(R.color.separator));
            menuLayout.addView(separator, lp2);
        } else if (menuItem.type == RightMenuItemType.expander) {
            // create expander menu row
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View menuRow = inflater.inflate(R.layout.right_drawer_row_2, null);
            TextView title = (TextView) menuRow.findViewById(R.id.tvTitle);
            TextView title2 = (TextView) menuRow.findViewById(R.id.tvTitle);

            FontManager fontManager = FontManager.getInstance((Context) getActivity());
            Typeface typeface = fontManager.getLightTypeface();
            title.setTypeface(typeface);
            title.setText(menuItem.name);

            // set drawable
            int resId = getResources().getIdentifier(menuItem.icon, "drawable", getActivity().getPackageName());
            // Compound drawable slot 0 (left) holds the expand arrow and slot 2 (right) holds the
            // item's icon. The tints below rely on those indices.
            title.setCompoundDrawablesWithIntrinsicBounds(
                    getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_24dp),
                    null
                    , getActivity().getResources().getDrawable(resId), null);
            title.getCompoundDrawables()[0].mutate().setColorFilter(
                    getActivity().getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
            title.getCompoundDrawables()[2].mutate().setColorFilter(
                    getActivity().getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            title.setTextColor(getResources().getColor(R.color.theme_color));
            menuLayout.addView(menuRow);

            // Children go into this vertical container, which starts GONE with zero height and 12
            // dp right padding. It is added right after the header, so it sits directly beneath
            // it.
            LinearLayout child = new LinearLayout(getActivity());
            child.setOrientation(LinearLayout.VERTICAL);
            child.setPadding(0, 0, DimenUtils.dpToPx(getActivity(), 12), 0);
            child.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0);
            menuLayout.addView(child, layoutParams);

            // Children are added here without the SDK and date filters that LoadMenuTask applies
            // to top-level items.
            for (RightMenuItem item : menuItem.child) {
                addMenuItemRow(item, child);
            }

            // The header's tag is the child container rather than a RightMenuItem, which is how
            // toggleExpander finds what to show or hide.
            menuRow.setTag(child);
            menuRow.setOnClickListener(view -> toggleExpander(menuItem, view));
        } else {
            // create normal menu row
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View menuRow = inflater.inflate(R.layout.right_drawer_row_2, null);
            TextView title = (TextView) menuRow.findViewById(R.id.tvTitle);

            FontManager fontManager = FontManager.getInstance((Context) getActivity());
            Typeface typeface = fontManager.getLightTypeface();
            title.setTypeface(typeface);
            title.setText(menuItem.name);

            // set drawable
            if (StringUtils.isNotEmpty(menuItem.icon)) {
                // A named icon is looked up as a drawable resource and shown on the right. Action
                // items get the theme colour on both icon and text, and other types get a dark
                // gray icon.
                if (!menuItem.icon.equals("assets")) {
                    int resId = getResources().getIdentifier(menuItem.icon, "drawable", getActivity().getPackageName());
                    title.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            getResources().getDrawable(resId), null);
                    if (menuItem.type == RightMenuItemType.action) {
                        title.getCompoundDrawables()[2].mutate().setColorFilter(
                                getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                        title.setTextColor(getResources().getColor(R.color.theme_color));
                    } else
                        title.getCompoundDrawables()[2].mutate().setColorFilter(
                                getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                } else if (menuItem.icon.equals("assets") && StringUtils.isNotEmpty(menuItem.tag)) {
                    // The "assets" icon form draws the map icon for the item's tag into the
                    // separate ivIcon view. It is grayscaled unless the item is an action. The
                    // extra 72 dp right padding keeps the title text clear of that icon.
                    ImageView ivIcon = (ImageView) menuRow.findViewById(R.id.ivIcon);
                    Drawable iconDrawable = MapIcons.getIcon(getActivity(), menuItem.tag);
                    ivIcon.setImageDrawable(iconDrawable);

                    if (menuItem.type != RightMenuItemType.action)
                        ivIcon.setColorFilter(new ColorMatrixColorFilter(grayscaleMatrix));
                    title.setPadding(DimenUtils.dpToPx(getActivity(), 16), 0, DimenUtils.dpToPx(getActivity(), 72), 0);
                }
            }
            menuRow.setTag(menuItem);
            menuRow.setOnClickListener(view -> onMenuItemClicked(view));
            menuLayout.addView(menuRow);
            menuViews.add(menuRow);

            // Initialize if needed
            boolean selected = PreferenceStore.getInstance(getActivity()).getBoolean(ScreenId.RightMenu5,
                    StringUtils.toKey(menuItem.name),
                    menuItem.active);
            // Items stored as on, or sticky ones, are switched on at build time with saveState
            // false. Restoring a state therefore never rewrites the preference it came from.
            if (selected || menuItem.sticky)
                runToggleTask(menuRow, menuItem, true, false);
        }
    }

    /**
     * Toggles an expandable menu item.
     */

    private void toggleExpander(RightMenuItem menuItem, View view) {
        // The icon resource is resolved again on every toggle because fresh arrow and icon
        // drawables are set each time, and fresh drawables carry no tint until it is reapplied
        // below.
        int resId = getActivity().getResources().getIdentifier(menuItem.icon, "drawable", getActivity().getPackageName());
        TextView title = (TextView) view.findViewById(R.id.tvTitle);
        final View child = (View) view.getTag();
        // isShown() is false while the container is GONE, so the first tap expands it and swaps in
        // the up arrow. The next tap collapses it and restores the down arrow.
        if (!child.isShown()) {
            DimenUtils.expand(child, 300);
            title.setCompoundDrawablesWithIntrinsicBounds(
                    getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_24dp), null
                    , getActivity().getResources().getDrawable(resId), null);
            title.getCompoundDrawables()[0].mutate().setColorFilter(
                    getActivity().getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
            title.getCompoundDrawables()[2].mutate().setColorFilter(
                    getActivity().getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        } else {
            DimenUtils.collapse(child, 300);
            title.setCompoundDrawablesWithIntrinsicBounds(
                    getActivity().getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_24dp), null
                    , getActivity().getResources().getDrawable(resId), null);
            title.getCompoundDrawables()[0].mutate().setColorFilter(
                    getActivity().getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
            title.getCompoundDrawables()[2].mutate().setColorFilter(
                    getActivity().getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * The reachability check runs before the sticky test, and its result is used only when
     * switching an online-only item on.
     */
    private void onMenuItemClicked(View view) {
        final RightMenuItem menuItem = (RightMenuItem) view.getTag();
        boolean pingStatus = AppHelper.isPingOnline((Context) getActivity());
        boolean selected = PreferenceStore.getInstance(getActivity()).getBoolean(ScreenId.RightMenu5,
                StringUtils.toKey(menuItem.name), menuItem.active);
        // Sticky items ignore taps entirely, so only code paths that bypass this method can change
        // them.
        if (menuItem.sticky)
            return;
        if (!selected) {
            // An item that is off turns on if it does not need the network or the ping succeeded.
            // Otherwise an error toast is shown and nothing changes. Turning off never needs the
            // network.
            if (!menuItem.online || pingStatus)
                runToggleTask(view, menuItem, true, true);
            else {
                Toast.makeText(getActivity(),
                        R.string.server_access_error,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            runToggleTask(view, menuItem, false, true);
        }
    }

    /**
     * Each call creates a fresh task on the shared thread pool, so toggles for different rows may
     * run concurrently and finish in any order.
     */
    private void runToggleTask(View view, RightMenuItem item, boolean selected, boolean saveState) {
        MenuItemToggleTask toggleTask = new MenuItemToggleTask(view, item, selected, saveState);
        toggleTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setItemAppearance(View itemView, RightMenuItem item, boolean selected) {
        TextView title = (TextView) itemView.findViewById(R.id.tvTitle);
        ImageView ivIcon = (ImageView) itemView.findViewById(R.id.ivIcon);
        if (selected) {
            title.setTextColor(getResources().getColor(R.color.theme_color));
            // Named icons are recoloured through the right compound drawable, when present. Asset
            // icons switch between the full-colour and grayscale matrices.
            if (!item.icon.equals("assets")) {
                if (title.getCompoundDrawables()[2] != null)
                    title.getCompoundDrawables()[2].mutate().setColorFilter(
                            getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            } else if (item.icon.equals("assets") && StringUtils.isNotEmpty(item.tag)) {
                ivIcon.setColorFilter(new ColorMatrixColorFilter(fullColorMatrix));
            }

            // Base maps exclude each other. Selecting one dims every other base-map row and stores
            // it as off, but only in the UI and preferences, without calling the handler for those
            // rows.
            if (item.type == RightMenuItemType.baseMap) {
                for (View view : menuViews) {
                    if (view.getTag() != null && view.getTag() instanceof RightMenuItem) {
                        RightMenuItem item2 = (RightMenuItem) view.getTag();
                        if (item2.type == RightMenuItemType.baseMap && !view.getTag().equals(item)) {
                            TextView title2 = (TextView) view.findViewById(R.id.tvTitle);
                            title2.setTextColor(getResources().getColor(R.color.dark_gray));
                            if (title2.getCompoundDrawables()[2] != null)
                                title2.getCompoundDrawables()[2].mutate().setColorFilter(
                                        getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                            PreferenceStore.getInstance(getActivity()).putBoolean(ScreenId.RightMenu5,
                                    StringUtils.toKey(item2.name), false);
                        }
                    }
                }
            }
        } else {
            title.setTextColor(getResources().getColor(R.color.dark_gray));
            if (!item.icon.equals("assets")) {
                if (title.getCompoundDrawables()[2] != null)
                    title.getCompoundDrawables()[2].mutate().setColorFilter(
                            getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
            } else if (item.icon.equals("assets") && StringUtils.isNotEmpty(item.tag))
                ivIcon.setColorFilter(new ColorMatrixColorFilter(grayscaleMatrix));
        }
    }

    /**
     * Shows the given menu item as deselected and optionally stores that state.
     */

    public void setItemChecked(RightMenuItem menuItem, boolean saveState) {
        // Every row whose item equals the given one is updated. The off state is written only when
        // saveState is true, and the handler is not called.
        for (View view : menuViews) {
            if (view.getTag() != null && view.getTag() instanceof RightMenuItem) {
                RightMenuItem item = (RightMenuItem) view.getTag();
                if (item.equals(menuItem)) {
                    TextView title = (TextView) view.findViewById(R.id.tvTitle);
                    title.setTextColor(getResources().getColor(R.color.dark_gray));
                    if (title.getCompoundDrawables()[2] != null)
                        title.getCompoundDrawables()[2].mutate().setColorFilter(
                                getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                    if (saveState)
                        PreferenceStore.getInstance(getActivity()).putBoolean(ScreenId.RightMenu5,
                                StringUtils.toKey(item.name), false);
                }
            }
        }
    }

    /**
     * Applies the switched-on rows with this id again (off, then on), so their layers reload.
     */
    public void refreshCategory(int id) {
        // Matching is on item.id, so several rows sharing an id are each reapplied. The handler is
        // called synchronously on the caller's thread, unlike taps, which go through
        // MenuItemToggleTask.
        for (View view : menuViews) {
            if (view.getTag() instanceof RightMenuItem) {
                RightMenuItem item = (RightMenuItem) view.getTag();
                if (item.id == id && PreferenceStore.getInstance(getActivity()).getBoolean(ScreenId.RightMenu5,
                        StringUtils.toKey(item.name), item.active))
                    menuItemHandler.handleItemClick(item);
            }
        }
    }

    /**
     * Only rows with this id whose stored state is on are touched. If handleItemClick returns
     * false, the row is forced to look off and false is stored through setItemChecked.
     */
    public void deactivateById(int id) {
        for (View view : menuViews) {
            RightMenuItem item = (RightMenuItem) view.getTag();
            if (item.id == id) {
                boolean selected = PreferenceStore.getInstance(getActivity()).getBoolean(ScreenId.RightMenu5,
                        StringUtils.toKey(item.name), item.active);
                if (!selected)
                    continue;
                boolean handled = menuItemHandler.handleItemClick(item);
                if (!handled) {
                    setItemChecked(item, true);
                }
            }
        }
    }

    private class LoadMenuTask extends AsyncTask<Void, Object, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before any row is built: the map's layers are replaced
            // (passing null) and pending layers are flushed, so restored items start from that
            // state.
            MapLayers.replaceLayers((Activity) getActivity(), ((MainActivity2)getActivity()).getMapView(), (String) null);
            ((MainActivity2)getActivity()).getMapFragment().flushPendingLayers();
        }

        @Override
        protected Void doInBackground(Void... callback) {
            NeshanApplication app = ((NeshanApplication) getActivity().getApplication());
            List<RightMenuItem> items = app.getRightMenuItems();

            // Sorts the application's list in place by ascending position. Collections.sort is
            // stable, so items with equal positions keep their list order.
            Collections.sort(items, (item1, item2) ->
                    item1.position > item2.position ? 1 : (item1.position < item2.position ? -1 : 0));

            for (RightMenuItem item : items) {
                // An item is skipped if the view is gone, if its minSdk is non-zero and above the
                // running SDK (for example, minSdk 21 on SDK 19), or if it carries a date that
                // isDateExpired reports as passed. A minSdk of 0 means no limit.
                if (!isViewReady() || (item.minSdk != 0 && Build.VERSION.SDK_INT < item.minSdk) ||
                        (StringUtils.isNotEmpty(item.date) && isDateExpired(item.date))) {
                    continue;
                }

                // Each surviving item is handed to onProgressUpdate together with the target
                // layout, so views are created only on the UI thread.
                publishProgress(item, menuLayout);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            addMenuItemRow((RightMenuItem)values[0], (LinearLayout)values[1]);
        }

        @Override
        protected void onPostExecute(Void callback) {
            // The count query starts only after every row has been published, so the label never
            // appears before the menu.
            LayerCountTask task = new LayerCountTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class LayerCountTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... values) {
            int count = 0;

            // Try-with-resources closes the result set, statement, wrapped connection and raw
            // connection in reverse order, even when the query throws.
            try (Connection con = ServiceFactory.getConnection(getActivity());
                 Connection wrapped = SFSUtilities.wrapConnection(con);
                 Statement st = wrapped.createStatement();
                 ResultSet rs = st.executeQuery("SELECT COUNT(*) as c FROM layers      JOIN layers_categories AS cl ON (layers.id = cl.layer_id)      JOIN category ON (category.id = cl.category_id) WHERE (NOW() > cl.start_date OR cl.start_date IS NULL) AND (NOW() < cl.end_date OR cl.end_date IS NULL) AND category.is_main = 0 AND layers.flag = -1 AND layers.id < 1000 AND (EXISTS (SELECT id FROM points WHERE layer_id = layers.id and is_trap = 0))")) {

                if (rs.next()) {
                    count = rs.getInt("c");
                }
            } catch (Exception e) {
                // On any failure the error is logged and the count stays 0, so the label then
                // reads zero.
                e.printStackTrace();
            }

            return count;
        }

        @Override
        protected void onPostExecute(Integer layerCount) {
            showLayerCount(layerCount);
        }

        protected void showLayerCount(Integer layerCount) {
            // The result arrives after the background query, so the label is updated only if the
            // fragment's view still exists.
            if (isViewReady()) {
                layerCountView.setText(String.format("%s لایه", String.valueOf(layerCount)));
                layerCountView.setVisibility(View.VISIBLE);
                // The count label opens the same LayersActivity screen as the other-layers view.
                layerCountView.setOnClickListener(view -> onLayerCountClicked(view));
            }
        }

        private void onLayerCountClicked(View view) {
            Intent intent = new Intent(getActivity(), LayersActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Carries one switch request for one row. The handler runs on a background thread, and the
     * row's look is updated afterwards on the UI thread.
     */
    private class MenuItemToggleTask extends AsyncTask<Void, Void, Void> {
        private View itemView;
        private RightMenuItem menuItem;
        private boolean selected;
        private boolean saveState;

        MenuItemToggleTask(View view, RightMenuItem item, boolean selected, boolean saveState) {
            this.itemView = view;
            this.menuItem = item;
            this.selected = selected;
            this.saveState = saveState;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // handleItem reports whether the map actually changed. When it returns false, the row
            // keeps its old look and nothing is stored.
            boolean isMapChange = menuItemHandler.handleItem(menuItem, selected, saveState);

            if (isMapChange) {
                // Queues the UI update before the preference write. The write itself happens on
                // this background thread, so the two may complete in either order.
                publishProgress();
                // ignoreSave lets an item opt out of persistence even when the caller asked for
                // the state to be stored.
                if (saveState && !menuItem.ignoreSave)
                    PreferenceStore.getInstance(getActivity()).putBoolean(ScreenId.RightMenu5,
                            StringUtils.toKey(menuItem.name), selected);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... params) {
            updateItemView(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onMenuChangeDone(result);
        }

        protected void updateItemView(Void... params) {
            // The fragment's view may be gone by the time the handler finishes, so the row is
            // recoloured only while the view is ready.
            if (isViewReady())
                setItemAppearance(itemView, menuItem, selected);
        }

        protected void onMenuChangeDone(Void result) {
            // Base-map changes need pending layers flushed after the handler has finished, which
            // is why this runs in onPostExecute rather than in the progress update.
            if (isViewReady() && menuItem.type == RightMenuItemType.baseMap)
                ((MainActivity2)getActivity()).getMapFragment().flushPendingLayers();
        }
    }
}
