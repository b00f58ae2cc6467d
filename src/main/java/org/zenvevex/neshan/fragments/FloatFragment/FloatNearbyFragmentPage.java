/*
 * Shows nearby places as one page of a floating panel, in a form chosen by the action string given
 * to newInstance. showItems takes the loaded items and sourceType, then picks a path. For ROAD and
 * DISTANCE it keeps the heaviest items in a flat list; for CATEGORY and PUBLIC_TRANSPORT it groups
 * items by type into expandable groups. It then installs an ItemListAdapter on the ListView. Row
 * clicks call into the hosting MainActivity2 and its map fragment, so the page must live in that
 * activity. Each group's expanded flag and built child rows are kept on PoiGroup, so they outlive
 * ListView recycling of header rows.
 */
package org.zenvevex.neshan.fragments.FloatFragment;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.core.ItemListAdapter;
import org.zenvevex.neshan.core.NeshanFragment;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.MapIcons;
import org.zenvevex.neshan.map.markers.BusLineLayer;
import org.zenvevex.neshan.map.markers.MapMarker;
import org.zenvevex.neshan.map.markers.MetroLineLayer;
import org.zenvevex.neshan.map.markers.PoiItem;
import org.zenvevex.neshan.util.DimenUtils;
import org.zenvevex.neshan.util.FontManager;
import org.zenvevex.neshan.util.StringUtils;

public class FloatNearbyFragmentPage extends NeshanFragment {

    /**
     * Set in createView and used by showItems; until then isViewReady guards every use.
     */
    private ListView listView;
    private ProgressBar progressBar;
    /**
     * Made visible only when showItems gets an empty list; nothing here hides it again.
     */
    private View emptyView;

    /**
     * Read from the arguments in initData. The switch in showItems handles only ROAD, DISTANCE,
     * CATEGORY and PUBLIC_TRANSPORT; any other value leaves both lists null, so no adapter is set.
     * It must be non-null when showItems runs, because a switch on a null String throws.
     */
    private String action;

    /**
     * Creating the page through this factory ensures getArguments() is non-null in initData, and
     * the value is stored under the same "action" key that initData reads.
     */
    public static FloatNearbyFragmentPage newInstance(String action) {
        FloatNearbyFragmentPage fragment = new FloatNearbyFragmentPage();
        Bundle args = new Bundle();
        args.putString("action", action);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected void initData() {
        action = getArguments().getString("action");
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        // Inflating with a null parent means layout parameters on the root of the layout are not
        // applied until the view is attached by the fragment machinery.
        View rootView = inflater.inflate(R.layout.float_nearby_fragment_page, null);


        listView = (ListView) rootView.findViewById(R.id.lvMain);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pbMain);
        emptyView = rootView.findViewById(R.id.vDataNotFind);


        return rootView;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void bindListeners() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the list clears what an earlier pick put on the map, once this page's views
        // exist.
        if (isViewReady()) {
            (((MainActivity2) getActivity())).getMapFragment().clearSelection();
        }
    }

    /**
     * Does nothing unless the views exist, so items passed earlier are dropped rather than queued.
     * sourceType is captured by the group adapter and later passed to showSearchResults when a
     * category's show button is tapped. The items list must be non-null, since its size is read
     * directly.
     */
    public void showItems(List<PoiItem> items, String sourceType) {
        if (isViewReady()) {
            progressBar.setVisibility(View.GONE);
            if (items.size() > 0) {
                List<PoiItem> poiItemList = null;
                List<PoiGroup> poiGroupList = null;

                // ROAD and DISTANCE share one weight filter; the two grouping actions both key on
                // getType and differ only in how headers get their title and icon.
                switch (action) {
                    case "ROAD":
                        poiItemList = filterTopWeight(items);
                        break;
                    case "DISTANCE":
                        poiItemList = filterTopWeight(items);
                        break;
                    case "CATEGORY":
                        poiGroupList = groupByKey(items);
                        break;
                    case "PUBLIC_TRANSPORT":
                        poiGroupList = groupByType(items);
                        break;

                }
                // At most one of the two lists is non-null after the switch, so one adapter is
                // installed per call and it replaces any earlier adapter.
                if (poiGroupList != null) {
                    listView.setAdapter(new ItemListAdapter(poiGroupList) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // Both flags come from the action field, which stays fixed for this
                            // page, so every header row in this adapter takes the same branch.
                            final boolean isPublic = action.equals("PUBLIC_TRANSPORT");
                            final boolean isCat = action.equals("CATEGORY");
                            // Fonts are applied only to freshly inflated rows; a recycled
                            // convertView already has them.
                            if (convertView == null) {
                                convertView = LayoutInflater.from(getContext()).inflate(R.layout.float_nearby_fragment_page_expander, parent, false);
                                FontManager.applyFontToViews(getContext(), (ViewGroup) convertView);
                            }
                            final PoiGroup poiGroup = (PoiGroup) getItems().get(position);
                            View vHeader = convertView.findViewById(R.id.vHeader);
                            TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
                            ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
                            ProgressBar pbLoadData = (ProgressBar) convertView.findViewById(R.id.pbLoadData);
                            TextView tvShow = (TextView) convertView.findViewById(R.id.tvShow);
                            View vSeparator = convertView.findViewById(R.id.vSeparator);
                            LinearLayout llChild = (LinearLayout) convertView.findViewById(R.id.llChild);


                            // Only category groups keep the show button, tinted with the theme
                            // colour. The GONE set otherwise is never undone, which works only
                            // because all rows of one adapter share the same action.
                            if (isCat) {
                                tvShow.getBackground().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                            } else {
                                tvShow.setVisibility(View.GONE);
                            }
                            // Index 2 of getCompoundDrawables is the right-hand drawable, here the
                            // expand arrow; the row layout must supply one or this call throws.
                            tvTitle.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);


                            if (isPublic) {

                                // Bus and bus-station groups get fixed Persian titles and icons
                                // from MapIcons. Any other public-transport group uses the title
                                // and icon that groupByType chose from the class of its first
                                // item; these are null for classes it does not recognise.
                                if (poiGroup.type.equals("bus")) {
                                    tvTitle.setText("خطوط اتوبوس");
                                    ivIcon.setImageDrawable(MapIcons.getIcon(getContext(), poiGroup.type));
                                } else if (poiGroup.type.equals("busstations")) {
                                    tvTitle.setText("ایستگاه های اتوبوس");
                                    ivIcon.setImageDrawable(MapIcons.getIcon(getContext(), poiGroup.type));
                                } else {
                                    tvTitle.setText(poiGroup.title);
                                    ivIcon.setImageDrawable(poiGroup.icon);
                                }
                            } else {
                                // Category headers take their name and icon from MapIcons by the
                                // group's type, which is why groupByKey leaves title and icon
                                // unset.
                                tvTitle.setText(MapIcons.getLayerName(getContext(), poiGroup.type));
                                ivIcon.setImageDrawable(MapIcons.getIcon(getContext(), poiGroup.type));
                            }


                            // Shows every item of this group on the map at once, tagged with the
                            // sourceType passed to showItems.
                            tvShow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((MainActivity2) getActivity()).getMapFragment().showSearchResults(poiGroup.items, sourceType);
                                }
                            });


                            // A recycled header row may have shown another group, so its child
                            // area is rebuilt from this group's own state. When the group is
                            // already expanded, the cached children are re-added and the expand
                            // animation runs again with 200 passed to DimenUtils.
                            if (poiGroup.expanded) {
                                llChild.setVisibility(View.VISIBLE);
                                populateChildren(poiGroup, llChild);
                                DimenUtils.expand(llChild, 200);
                                vSeparator.setVisibility(View.VISIBLE);
                                tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_18dp), null);

                            } else {
                                // Clearing the container releases the cached child views from this
                                // row, so they can be added to another container later. The cache
                                // in PoiGroup itself is kept.
                                llChild.removeAllViews();
                                llChild.setVisibility(View.GONE);
                                vSeparator.setVisibility(View.GONE);
                                tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_18dp), null);

                            }

                            // setCompoundDrawablesWithIntrinsicBounds put a new arrow drawable in
                            // place, so the grey tint must be applied again to the new drawable.
                            tvTitle.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

                            // The flag is flipped before the animation starts, so a rebinding of
                            // this row during the animation already sees the new state.
                            vHeader.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (poiGroup.expanded) {
                                        poiGroup.expanded = false;
                                        // The cleanup runs in the completion callback, so the
                                        // children stay visible while the container shrinks and
                                        // are removed only once the collapse has finished.
                                        DimenUtils.collapse(llChild, 200, new Runnable() {
                                            @Override
                                            public void run() {
                                                llChild.removeAllViews();
                                                llChild.setVisibility(View.GONE);
                                                vSeparator.setVisibility(View.GONE);
                                                tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_18dp), null);
                                                tvTitle.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);

                                            }
                                        });
                                    } else {
                                        poiGroup.expanded = true;
                                        llChild.setVisibility(View.VISIBLE);
                                        // The container is empty after a collapse or a collapsed
                                        // rebinding, so the children are re-added here. The
                                        // progress bar appears only for groups of more than five
                                        // items: six items show it, five do not. The expand
                                        // callback hides it again.
                                        if (llChild.getChildCount() == 0) {
                                            if (poiGroup.items.size() > 5) {
                                                pbLoadData.setVisibility(View.VISIBLE);
                                            }
                                            populateChildren(poiGroup, llChild);
                                        }
                                        DimenUtils.expand(llChild, 200, new Runnable() {
                                            @Override
                                            public void run() {
                                                pbLoadData.setVisibility(View.GONE);
                                            }
                                        });
                                        vSeparator.setVisibility(View.VISIBLE);
                                        tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_18dp), null);

                                    }
                                    // The tint is applied once more because either branch may have
                                    // swapped the arrow drawable.
                                    tvTitle.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                                }
                            });

                            return convertView;
                        }

                        // Child rows are built once per group and reused on later expansions.
                        private void populateChildren(final PoiGroup poiGroup, final LinearLayout llContainer) {
                            // A View can have only one parent, and the cached rows are re-added
                            // below, so this container is emptied first.
                            llContainer.removeAllViews();
                            // Rows are inflated only while the group's cache is empty. The branch
                            // that adds them also stores them, so later calls take the reuse
                            // branch.
                            if (poiGroup.childViews.size() == 0) {
                                for (int i = 0; i < poiGroup.items.size(); i++) {
                                    final PoiItem poiItem = poiGroup.items.get(i);
                                    View childView = LayoutInflater.from(getContext()).inflate(R.layout.float_nearby_fragment_page_expander_child, null);
                                    FontManager.applyFontToViews(getContext(), (ViewGroup) childView);
                                    TextView tvTitle = (TextView) childView.findViewById(R.id.tvTitle);
                                    TextView tvDescription = (TextView) childView.findViewById(R.id.tvDescription);
                                    TextView tvDistance = (TextView) childView.findViewById(R.id.tvDistance);
                                    TextView tvTransparentWarning = (TextView) childView.findViewById(R.id.tvTransparentWarning);
                                    View vIcon = childView.findViewById(R.id.vIcon);

                                    tvTitle.setText(poiItem.getTitle());
                                    // The icon strip height follows the row's content: 52 for a
                                    // title only, 64 with a description, plus 12 with a warning. A
                                    // row with both a description and a warning therefore gets 76,
                                    // which is converted by DimenUtils.toPx.
                                    int iconHeight = 52;
                                    // The description is hidden when it is null or when, after
                                    // trimming, it equals one of two fixed strings; otherwise the
                                    // trimmed text is shown.
                                    if (poiItem.getDescription() != null
                                            && poiItem.getDescription().trim().compareTo("مشهد") != 0
                                            && poiItem.getDescription().trim().compareTo("مشهد مقدس") != 0
                                            ) {
                                        tvDescription.setText(poiItem.getDescription().trim());
                                        tvDescription.setVisibility(View.VISIBLE);
                                        iconHeight = 64;
                                    } else {
                                        tvDescription.setText("");
                                    }


                                    // Highway and street road types and the mahalat type show no
                                    // distance. Here a missing road type still shows one, unlike
                                    // in the flat list.
                                    if (
                                            "highway".equals(poiItem.getRoadType()) ||
                                                    "street".equals(poiItem.getRoadType()) ||
                                                    "mahalat".equals(poiItem.getType())
                                            ) {
                                        tvDistance.setText("");
                                    } else {

                                        double distance = poiItem.getDistance();
                                        // A distance of exactly zero, or of 3000000 and more, is
                                        // shown as the Here string instead of a number.
                                        if (distance != 0 && distance < 3000000) {
                                            int distanceInt = (int) Math.ceil(distance);
                                            // Worked example: 120.3 becomes 121 by ceil, then 120
                                            // after the decrement, then 120 - 20 + 50 = 150. An
                                            // exact 150 becomes 149, then 149 - 49 + 50 = 150, so
                                            // the decrement keeps exact multiples of 50 unchanged.
                                            // The float modulus is cast back to int.
                                            if (distanceInt > 50) {
                                                // Round up to the next multiple of 50 metres.
                                                final float approxToHundred = 50;
                                                distanceInt--;
                                                distanceInt = (int) (distanceInt - distanceInt % approxToHundred + approxToHundred);
                                                String distanceKey = String.valueOf(distanceInt);
                                                tvDistance.setText(String.format("%s م", distanceKey));
                                            } else if (distanceInt > -1) {
                                                tvDistance.setText(getContext().getString(R.string.AroundHere));
                                            } else {
                                                tvDistance.setVisibility(View.GONE);
                                            }
                                        } else {
                                            tvDistance.setText(getContext().getString(R.string.Here));
                                        }
                                    }

                                    if (poiItem.hasWarning()) {
                                        tvTransparentWarning.setVisibility(View.VISIBLE);
                                        iconHeight += 12;
                                    }

                                    // The height is written into the existing layout params, and
                                    // requestLayout makes the change take effect.
                                    vIcon.getLayoutParams().height = DimenUtils.toPx(getContext(), iconHeight);
                                    vIcon.requestLayout();

                                    // The tag holds the item that the click listener reads back;
                                    // here tagPoi and poiItem refer to the same object.
                                    childView.setTag(poiItem);
                                    childView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ((MainActivity2) getActivity()).getMapFragment().clearSelection();
                                            ((MainActivity2) getActivity()).getMapFragment().clearClickablePin();
                                            final PoiItem tagPoi = (PoiItem) v.getTag();
                                            // Bus and bus-station items go to the activity as a
                                            // SELECT_POI intent carrying the item under "poiNode";
                                            // putExtra accepts it, so PoiItem is Serializable or
                                            // Parcelable. Metro, bus line and marker objects open
                                            // as a place result. Any other item shows its layer,
                                            // named through MapIcons from its key.
                                            if (tagPoi.getType().equals("bus") || tagPoi.getType().equals("busstations")) {
                                                Intent intent = new Intent();
                                                intent.setAction("SELECT_POI");
                                                intent.putExtra("poiNode", tagPoi);
                                                ((MainActivity2) getActivity()).handleIntent(intent);
                                            } else if (poiItem instanceof MetroLineLayer ||
                                                    poiItem instanceof BusLineLayer ||
                                                    poiItem instanceof MapMarker
                                                    ) {
                                                ((MainActivity2) getActivity()).getMapFragment().showPlaceResult(poiItem);
                                            } else {
                                                ((MainActivity2) getActivity()).getMapFragment().showPoi(MapIcons.getLayerName(getContext(), poiItem.getKey()));
                                            }
                                        }
                                    });

                                    llContainer.addView(childView);

                                    // Each row is stored as it is added, so the cache holds them
                                    // in the order of the group's items.
                                    poiGroup.childViews.add(childView);
                                }

                            } else {
                                // On later expansions the same View objects are attached again,
                                // with their listeners and layout, instead of inflating new ones.
                                for (View childView : poiGroup.childViews) {
                                    llContainer.addView(childView);
                                }
                            }
                        }
                    });
                } else if (poiItemList != null) {
                    // Flat rows are recycled by the ListView, so every visibility and drawable
                    // below is set in both branches to clear the previous item's state.
                    listView.setAdapter(new ItemListAdapter(poiItemList) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            if (convertView == null) {
                                convertView = LayoutInflater.from(getContext()).inflate(R.layout.float_nearby_fragment_page_row, parent, false);
                                FontManager.applyFontToViews(getContext(), (ViewGroup) convertView);
                            }
                            final PoiItem poiItem = (PoiItem) getItems().get(position);
                            TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
                            TextView tvDescription = (TextView) convertView.findViewById(R.id.tvDescription);
                            TextView tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
                            TextView tvTransparentWarning = (TextView) convertView.findViewById(R.id.tvTransparentWarning);
                            ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
                            View vIcon = convertView.findViewById(R.id.vIcon);

                            tvTitle.setText(poiItem.getTitle());
                            int iconHeight = 52;
                            // A null or empty description hides the field, which must be GONE
                            // explicitly because the row may be recycled.
                            if (StringUtils.isNotEmpty(poiItem.getDescription())
                                    && poiItem.getDescription().trim().compareTo("مشهد") != 0
                                    && poiItem.getDescription().trim().compareTo("مشهد مقدس") != 0
                                    ) {
                                tvDescription.setText(poiItem.getDescription().trim());
                                tvDescription.setVisibility(View.VISIBLE);
                                iconHeight = 64;
                            } else {
                                tvDescription.setVisibility(View.GONE);
                            }


                            // The icon comes from MapIcons by item type.
                            ivIcon.setImageDrawable(MapIcons.getIcon(getContext(), poiItem.getType()));
                            // The distance is shown only when a road type is present and is
                            // neither highway nor street, and the type is not mahalat. Items with
                            // no road type show no distance here, unlike in the group children.
                            if (
                                    StringUtils.isNotEmpty(poiItem.getRoadType()) &&
                                            !"highway".equals(poiItem.getRoadType()) &&
                                            !"street".equals(poiItem.getRoadType()) &&
                                            !"mahalat".equals(poiItem.getType())
                                    ) {
                                double distance = poiItem.getDistance();
                                if (distance != 0 && distance < 3000000) {
                                    int distanceInt = (int) Math.ceil(distance);


                                    // Rounds exactly as in the group children; for example 51
                                    // becomes 50 after the decrement, then 50 - 0 + 50 = 100.
                                    if (distanceInt > 50) {
                                        // Round up to the next multiple of 50 metres.
                                        final float approxToHundred = 50;
                                        distanceInt--;
                                        distanceInt = (int) (distanceInt - distanceInt % approxToHundred + approxToHundred);
                                        String distanceKey = String.valueOf(distanceInt);
                                        tvDistance.setText(String.format("%s م", distanceKey));
                                        tvDistance.setVisibility(View.VISIBLE);
                                    } else if (distanceInt > -1) {
                                        tvDistance.setText(getContext().getString(R.string.AroundHere));
                                        tvDistance.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    tvDistance.setText(getContext().getString(R.string.Here));
                                    tvDistance.setVisibility(View.VISIBLE);
                                }
                            } else {
                                tvDistance.setVisibility(View.GONE);
                            }

                            // A warning adds an orange icon beside the distance and reveals the
                            // warning text. The else branch clears both so that a recycled row
                            // does not keep them.
                            if (poiItem.hasWarning()) {
                                tvDistance.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_warning_orange_18dp), null);
                                tvTransparentWarning.setVisibility(View.VISIBLE);
                                iconHeight += 12;
                            } else {
                                tvDistance.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                tvTransparentWarning.setVisibility(View.GONE);
                            }


                            vIcon.getLayoutParams().height = DimenUtils.toPx(getContext(), iconHeight);
                            vIcon.requestLayout();

                            // Items with details open as a place result; the rest show their
                            // layer, named through MapIcons from the key.
                            convertView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (poiItem.hasDetails()) {
                                        ((MainActivity2) getActivity()).getMapFragment().showPlaceResult(poiItem);
                                    } else {
                                        ((MainActivity2) getActivity()).getMapFragment().showPoi(MapIcons.getLayerName(getContext(), poiItem.getKey()));
                                    }
                                }
                            });

                            return convertView;
                        }
                    });
                }

            } else {
                emptyView.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Groups items by getType in order of first appearance; for example metro a, bus b, metro c
     * give metro [a, c] and bus [b]. Title and icon come from the class of the first item in each
     * group and stay null for other classes. Types are unique across groups, so the inner loop
     * matches at most one group even without a break. The empty-list branch builds a group the
     * same way as the not-found branch.
     */
    private List<PoiGroup> groupByType(List<PoiItem> items) {
        List<PoiGroup> poiGroupList = new ArrayList<>();
        for (PoiItem poiItem : items) {
            if (poiGroupList.size() == 0) {
                PoiGroup poiGroup = new PoiGroup();
                if (poiItem instanceof MetroLineLayer) {
                    poiGroup.title = getContext().getString(R.string.metro);
                    poiGroup.icon = getContext().getResources().getDrawable(R.drawable.ic_metro);
                } else if (poiItem instanceof BusLineLayer) {
                    poiGroup.title = getContext().getString(R.string.bus);
                    poiGroup.icon = getContext().getResources().getDrawable(R.drawable.ic_bus);
                } else if (poiItem instanceof MapMarker) {
                    poiGroup.title = getContext().getString(R.string.taxi);
                    poiGroup.icon = getContext().getResources().getDrawable(R.drawable.ic_taxi);
                }
                poiGroup.type = poiItem.getType();
                poiGroup.items.add(poiItem);
                poiGroupList.add(poiGroup);
            } else {
                boolean added = false;
                for (int i = 0; i < poiGroupList.size(); i++) {
                    if (poiGroupList.get(i).type.equals(poiItem.getType())) {
                        poiGroupList.get(i).items.add(poiItem);
                        added = true;
                    }
                }
                if (!added) {
                    PoiGroup poiGroup = new PoiGroup();
                    if (poiItem instanceof MetroLineLayer) {
                        poiGroup.title = getContext().getString(R.string.metro);
                        poiGroup.icon = getContext().getResources().getDrawable(R.drawable.ic_metro);
                    } else if (poiItem instanceof BusLineLayer) {
                        poiGroup.title = getContext().getString(R.string.bus);
                        poiGroup.icon = getContext().getResources().getDrawable(R.drawable.ic_bus);
                    } else if (poiItem instanceof MapMarker) {
                        poiGroup.title = getContext().getString(R.string.taxi);
                        poiGroup.icon = getContext().getResources().getDrawable(R.drawable.ic_taxi);
                    }
                    poiGroup.type = poiItem.getType();
                    poiGroup.items.add(poiItem);
                    poiGroupList.add(poiGroup);
                }
            }

        }

        return poiGroupList;
    }

    /**
     * Groups by getType exactly as groupByType does, in first-appearance order, but sets no title
     * or icon, because category headers get both from MapIcons by type.
     */
    private List<PoiGroup> groupByKey(List<PoiItem> items) {
        List<PoiGroup> poiGroupList = new ArrayList<>();
        for (PoiItem poiItem : items) {
            if (poiGroupList.size() == 0) {
                PoiGroup poiGroup = new PoiGroup();
                poiGroup.type = poiItem.getType();
                poiGroup.items.add(poiItem);
                poiGroupList.add(poiGroup);
            } else {
                boolean added = false;
                for (int i = 0; i < poiGroupList.size(); i++) {
                    if (poiGroupList.get(i).type.equals(poiItem.getType())) {
                        poiGroupList.get(i).items.add(poiItem);
                        added = true;
                    }
                }
                if (!added) {
                    PoiGroup poiGroup = new PoiGroup();
                    poiGroup.type = poiItem.getType();
                    poiGroup.items.add(poiItem);
                    poiGroupList.add(poiGroup);
                }
            }

        }

        return poiGroupList;
    }

    // Keeps only items whose weight is at least half of the highest weight.
    private List<PoiItem> filterTopWeight(List<PoiItem> items) {
        // Starting at -1 means that when every weight is zero or negative, the input list itself
        // is returned unfiltered.
        float topWeight = -1;
        List<PoiItem> topWeightGroupList = null;
        for (PoiItem poiItem : items) {
            float weight = poiItem.getWeight();
            if (weight > topWeight) {
                topWeight = weight;
            }
        }
        if (topWeight > 0) {
            topWeightGroupList = new ArrayList<>();
            // Worked example: weights 10, 6 and 4 give a top of 10 and a threshold of 5, so 10 and
            // 6 are kept in their original order and 4 is dropped.
            float minTopWeightValue = topWeight / 2;
            for (PoiItem poiItem : items) {
                float weight = poiItem.getWeight();
                if (weight >= minTopWeightValue) {
                    topWeightGroupList.add(poiItem);
                }
            }
            return topWeightGroupList;
        } else {
            return items;
        }

    }

    /**
     * The adapter holds these objects rather than row views, so the expanded flag and the cached
     * child rows survive scrolling and recycling. As an inner class it also keeps a reference to
     * the page.
     */
    private class PoiGroup {
        /**
         * The grouping key compared with equals while grouping, and the value MapIcons uses for
         * category names and icons.
         */
        public String type;
        public String title;
        public Drawable icon;
        public boolean expanded = false;
        public List<PoiItem> items = new ArrayList<>();
        /**
         * Child rows built by populateChildren, reused on each expansion; they are never cleared
         * once filled.
         */
        public List<View> childViews = new ArrayList<>();

    }

}
