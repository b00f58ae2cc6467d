/*
 * Hosts the map's bottom sheet and decides which detail fragment it shows, either by updating a
 * fragment of the same type that is already showing or by building a new sheet request. Requests
 * arrive as bundles keyed by "BST" through handleBundleAction, or as intents with an action string
 * through handleIntent, and both routes end in show* methods that configure the BottomSheetLayout
 * and the helper, frequent-link, menu and action views around it. A street-view preview is fetched
 * in the background by PanoDataTask, and the MapPos tag on streetViewLayout is the shared state
 * that decides whether a finished fetch may still be shown. Closing runs through closeSheet, which
 * clears map overlays, hides the panorama and flags isClosing so scroll updates stop until the
 * next show.
 */
package org.zenvevex.neshan.fragments.FloatFragment;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import com.squareup.picasso.Callback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.NeshanConfig;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.PanoramaActivity;
import org.zenvevex.neshan.fragments.BottomSheetFragment.BusDetailFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.BusLineDetailFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.BusStationDetailFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.CameraDetailFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.CultureEventDetailFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.EventDetailFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.MeasureFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.MessageFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.MetroLineDetailFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.MetroStationDetailFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.OnlinePointDetailFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.PersonWhereIsFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.PointDetailFragment2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.RoadDetailFragment2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.TaxiDetailFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.MapBottomSheetFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.PoiBottomSheetFragment;
import org.zenvevex.neshan.fragments.FloatFragment.helper.FloatFragment;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.markers.PoiItem;
import org.zenvevex.neshan.model.PanoramaServerResult;
import org.zenvevex.neshan.tools.net.ImageLoaders;
import org.zenvevex.neshan.util.StringUtils;
import org.zenvevex.neshan.widget.BottomSheetLayout.BottomSheetLayout;
import org.zenvevex.neshan.widget.BottomSheetLayout.BottomSheetRequest;
import org.talsario.core.MapPos;

/**
 * Floating fragment that owns the bottom sheet layout and the overlay views drawn around it; the
 * view fields are bound in createView and read by every other method that touches the UI.
 */
public class FloatBottomSheetFragment extends FloatFragment {

    /**
     * Container whose inner fragment is the current detail screen; most methods branch on the
     * inner fragment's type to choose between updating it and opening a new sheet.
     */
    private BottomSheetLayout bottomSheet;
    private View helperView, helperShadowView, frequentLinkView, userHelperView, moreActionView;
    private TextView routingLabel, nearbyLabel, nearbyTransportLabel, expandLabel, actionLabel, helperLabel;
    private ImageButton menuButton, closeButton;
    private ImageView centerScreenIcon, streetViewImage;
    /**
     * Set by closeSheet and cleared when the sheet is shown again; while set, the scroll listener
     * leaves the helper, expand and more-action views untouched.
     */
    private boolean isClosing;
    private RelativeLayout streetViewLayout;
    private LinearLayout frequentLinkBackLayout;

    /**
     * Set to true on the first back navigation that closes the sheet; nothing in this class sets
     * it back to false, so afterwards closeSheet no longer dispatches the close intent and
     * isNavigationAllowed returns true without closing again.
     */
    private boolean backPressed = false;

    // Panorama layer ids of the city this build is made for
    private int[] getLayerIds() {
        // The returned array becomes the "layers" list in the JSON body that PanoDataTask posts;
        // null is returned when no branch matches.
        if ("karaj".equals("mashhad")) {
            return new int[]{
                    661
            };
        } else if ("karaj".equals("tehran")) {
            return new int[]{
                    201,
                    202,
                    203,
                    204,
                    205,
                    206,
                    207,
                    208,
                    209,
                    210,
                    211,
                    212,
                    213,
                    214,
                    215,
                    216,
                    217,
                    218,
                    219,
                    220,
                    221,
                    222,
                    223,
                    224,
                    225,
            };
        } else if ("karaj".equals("kashan")) {
            return new int[]{
                    1,
                    2,

                    3,
                    4,
                    5,

            };
        }
        return null;


    }

    /**
     * Looks up the panorama nearest to one WGS84 position on a background thread and, back on the
     * main thread, loads its sphere image into streetViewImage if the result is close enough and
     * still wanted.
     */
    private class PanoDataTask extends AsyncTask<Void, Void, PanoramaServerResult> {
        /**
         * Base address of the panorama service, taken from a config constant; pathQuery is
         * appended to it unchanged.
         */
        private String baseUrl = NeshanConfig.reservedTextC;
        private String pathQuery = "GetPanoDataInLayers?prefetch=true&fillxml=false";
        private String requestBody;
        /**
         * The requested position is kept so onPostExecute can measure the distance to the found
         * panorama and compare it with the position tagged on streetViewLayout.
         */
        private double lat, lng;

        /**
         * Takes longitude first and latitude second, matching the x and y order showPanorama
         * passes in.
         */
        public PanoDataTask(double lng, double lat, int layerIds[]) {
            this.lat = lat;
            this.lng = lng;
            try {
                // Builds the POST body as a JSON object with keys lng, lat and layers, where
                // layers lists each id from layerIds in order; for example lng 51.0, lat 35.8 and
                // ids 1 and 2 give lng 51.0, lat 35.8 and layers [1, 2].
                JSONArray layersArray = new JSONArray();
                for (int id : layerIds) {
                    layersArray.put(id);
                }
                JSONObject requestObject = new JSONObject();
                requestObject.put("lng", lng);
                requestObject.put("lat", lat);
                requestObject.put("layers", layersArray);
                requestBody = requestObject.toString();
            } catch (Exception e) {
                // A failure here is only logged, leaving requestBody unset for doInBackground.
                e.printStackTrace();
            }
        }


        @Override
        protected PanoramaServerResult doInBackground(Void... params) {
            try {


                String url = baseUrl + pathQuery;
                MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
                // A fresh client is built for each task; the request is a synchronous JSON POST to
                // the base address plus pathQuery.
                OkHttpClient client = new OkHttpClient();
                RequestBody rBody = RequestBody.create(MEDIA_TYPE, requestBody);
                Request request = new Request.Builder().url(url).post(rBody).build();
                String jsonData = client.newCall(request).execute().body().string();
                // The raw response text is handed to PanoramaServerResult.parse, whose feature and
                // panoProvider fields are read in onPostExecute.
                return PanoramaServerResult.parse(jsonData);
            } catch (Exception e) {
                return null;
            }

        }

        @Override
        protected void onPostExecute(PanoramaServerResult pano) {
            super.onPostExecute(pano);
            if (!isViewReady() || pano == null) {
                return;
            }
            // Both points are projected from WGS84 into map coordinates so their distance can be
            // compared in the same units the map uses.
            MapPos main = MapView.projection.fromWgs84(new MapPos(lng, lat));
            MapPos secondary = MapView.projection.fromWgs84(new MapPos(pano.feature.centerX, pano.feature.centerY));
            // A panorama more than 15 projected units from the requested point is treated as
            // unrelated to it and is not shown.
            if (main.distanceFromPoint(secondary) > 15) {
                return;
            }

            // The image address is built from the provider prefix and the feature code, with x, y
            // and z all fixed at 0.
            String url = String.format("%sPanoSphereProvider.ashx?cd=%s&x=%d&y=%d&z=%d", pano.panoProvider, pano.feature.code, 0, 0, 0);
            // The tag check discards stale results: showPanorama retags the layout for each new
            // request and hidePanorama clears it, so only the task whose lng and lat equal the
            // current tag may show its image, even when several tasks run in parallel on the
            // thread pool.
            if (streetViewLayout.getTag() != null && streetViewLayout.getTag() instanceof MapPos) {
                MapPos position = (MapPos) streetViewLayout.getTag();
                if (position.getX() == lng && position.getY() == lat && StringUtils.isValid(url)) {

                    streetViewLayout.setVisibility(View.VISIBLE);
                    // The layout stays unclickable until the loader's onSuccess() callback runs while it
                    // is shown. The onError() callback hides the layout instead, again only if it is
                    // still shown.
                    streetViewLayout.setClickable(false);
                    com.squareup.picasso.Picasso.with(getActivity()).load(url).into(streetViewImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            // The image may finish loading after the layout was hidden, so
                            // clickability is only restored while it is still on screen.
                            if (streetViewLayout.isShown())
                                streetViewLayout.setClickable(true);
                        }

                        @Override
                        public void onError() {
                            // A failed image load removes the preview, which also clears the tag
                            // so no older task can show it again.
                            if (streetViewLayout.isShown())
                                hidePanorama();
                        }
                    });

                }
            }
        }
    }


    /**
     * Dispatches on the bundle's "BST" string to the show method of the same purpose; the key must
     * be present because a switch on a null String throws NullPointerException, and an unknown
     * value does nothing.
     */
    public void handleBundleAction(Bundle data) {
        switch (data.getString("BST")) {
            case "showRoadDetailByPos":
                showRoadByPos(data);
                break;
            case "showRoadDetailByNode":
                showRoadByNode(data);
                break;
            case "showPersonWhereIs":
                showPersonWhereIs(data);
                break;
            case "showPointDetail":
                showPointDetail(data);
                break;
            case "showOnlinePointDetail":
                showOnlinePointDetail(data);
                break;
            case "showTaxiDetail":
                showTaxiDetail(data);
                break;
            case "showBusLineDetail":
                showBusLineDetail(data);
                break;
            case "showBusStationDetail":
                showBusStationDetail(data);
                break;
            case "showBusDetail":
                showBusDetail(data);
                break;
            case "showEventDetail":
                showEventDetail(data);
                break;
            case "showMessage":
                showMessage(data);
                break;
            case "showCameraDetail":
                showCameraDetail(data);
                break;
            case "showMeasure":
                showMeasure(data);
                break;
            case "showCultureEventDetail":
                showCultureEventDetail(data);
                break;
            case "showMetroLineDetail":
                showMetroLineDetail(data);
                break;
            case "showMetroStationDetail":
                showMetroStationDetail(data);
                break;
        }
    }

    /**
     * Converts a projected map position to WGS84 and stores it as the tag of both street-view
     * views before starting the lookup; the tag is what onPostExecute compares against and what
     * the click handler reads.
     */
    public void showPanorama(MapPos pos) {
        MapPos position = MapView.projection.toWgs84(pos);
        streetViewLayout.setTag(position);
        streetViewImage.setTag(position);
        // Runs on the shared thread pool, so a request started here can overlap an earlier one;
        // the tag comparison in onPostExecute keeps only the latest.
        new PanoDataTask(position.getX(), position.getY(), getLayerIds()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clearing the tag makes any lookup still in flight drop its result, since onPostExecute
     * requires a MapPos tag equal to its own position.
     */
    public void hidePanorama() {
        streetViewLayout.setVisibility(View.GONE);
        streetViewLayout.setTag(null);
    }

    @Override
    protected void bindListeners() {
        bottomSheet.addOnSheetScrollListener(new BottomSheetLayout.OnSheetScrollListener() {
            @Override
            public void onScrolled(int progress, int totalProgress) {
                // Scroll updates are ignored while closeSheet has marked the sheet as closing, so
                // the helper views are not redrawn during the close.
                if (!isClosing) {
                    Fragment fragment = bottomSheet.getInnerFragment();
                    if (fragment != null && fragment instanceof MapBottomSheetFragment) {

                        // The helper shadow is visible whenever the sheet has moved away from
                        // progress 0.
                        if (progress != 0) {
                            helperShadowView.setVisibility(View.VISIBLE);
                        } else {
                            helperShadowView.setVisibility(View.GONE);
                        }

                        // At peek index 0 both labels offer the details view with an info icon and
                        // an up arrow; at any other index they offer the map view with a map icon
                        // and a down arrow.
                        if (bottomSheet.getPeekActiveIndex() == 0) {
                            helperLabel.setText("نمایش جزییات");
                            helperLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_info_outline_white_24dp), null);
                            // Compound drawables are ordered left, top, right, bottom, so index 2
                            // is the icon just set on the right; mutate() keeps the tint from
                            // reaching other users of the same drawable resource.
                            helperLabel.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                            expandLabel.setText("نمایش جزییات");
                            expandLabel.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_24dp), null, null);
                            // Index 1 is the top drawable set on the line above.
                            expandLabel.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
                        } else {
                            helperLabel.setText("نمایش نقشه");
                            helperLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_map_white_24dp), null);
                            helperLabel.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                            expandLabel.setText("نمایش نقشه");
                            expandLabel.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_24dp), null, null);
                            expandLabel.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
                        }

                        // Fades the more-action view as the sheet moves at progress 2: alpha is
                        // (100 − totalProgress) / 100, so a totalProgress of 40 gives 0.6 and 100
                        // gives 0.
                        if (progress == 2)
                            moreActionView.setAlpha((100 - totalProgress) / 100f);
                    }
                }
            }
        });

        // A dismiss by the sheet itself goes through the non-intent close path, which may reset
        // bus fragments and dispatch the close intent.
        bottomSheet.setOnDismissSheetListener(new BottomSheetLayout.OnSheetDismissListener() {
            @Override
            public void onSheetDismissed() {
                closeSheet(false);
            }
        });

        // On each show the map view becomes the touch dispatcher if none is set yet, the GPS
        // button is hidden, and isClosing is cleared so scroll updates resume.
        bottomSheet.setOnShowSheetListener(new BottomSheetLayout.OnSheetShowListener() {
            @Override
            public void onSheetShown() {
                if (getMapFragment() != null && getMapFragment().getMapView() != null) {
                    if (bottomSheet.getTouchDispatcherView() == null)
                        bottomSheet.setTouchDispatcherView(getMapFragment().getMapView());
                    // closeSheet shows the GPS button again when the stack is shallow enough.
                    getMapFragment().hideGpsButton();
                }
                isClosing = false;
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu belongs to the inner fragment and is anchored on menuButton.
                Fragment fragment = bottomSheet.getInnerFragment();
                if (fragment != null && fragment instanceof MapBottomSheetFragment) {
                    ((MapBottomSheetFragment) bottomSheet.getInnerFragment()).showMenu(menuButton);
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing triggers the dismiss listener above, which runs closeSheet(false).
                bottomSheet.dismissSheet();
            }
        });

        helperLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between peek index 0 and 1; moving up to 1 only happens when the sheet
                // has at least one peek height.
                if (bottomSheet.getPeekActiveIndex() == 0) {
                    if (bottomSheet.getPeekSheetSize() > 0) {
                        bottomSheet.setPeekActiveIndex(1);
                    }
                } else {
                    bottomSheet.setPeekActiveIndex(0);
                }
            }
        });

        streetViewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the panorama screen for the position tagged in showPanorama, passing x as
                // longitude and y as latitude; after hidePanorama the tag is null, and the
                // resulting exception is caught and logged.
                try {
                    Intent intent = new Intent(getActivity(), PanoramaActivity.class);
                    MapPos pos = (MapPos) v.getTag();
                    intent.putExtra("lng", pos.getX());
                    intent.putExtra("lat", pos.getY());
                    // Request code 5050 identifies this launch when a result comes back.
                    startActivityForResult(intent, 5050);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        expandLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the helper label, so both controls stay consistent with the
                // scroll listener's labels.
                if (bottomSheet.getPeekActiveIndex() == 0) {
                    if (bottomSheet.getPeekSheetSize() > 0) {
                        bottomSheet.setPeekActiveIndex(1);
                    }
                } else {
                    bottomSheet.setPeekActiveIndex(0);
                }
            }
        });

        nearbyTransportLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of these three labels forwards to one action of the inner
                // MapBottomSheetFragment and does nothing for other inner fragments.
                Fragment fragment = bottomSheet.getInnerFragment();
                if (fragment != null && fragment instanceof MapBottomSheetFragment) {
                    ((MapBottomSheetFragment) fragment).showPoiOnMapZoomed();

                }

            }
        });


        nearbyLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = bottomSheet.getInnerFragment();
                if (fragment != null && fragment instanceof MapBottomSheetFragment) {
                    ((MapBottomSheetFragment) fragment).showPoiOnMap();

                }
            }
        });

        routingLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = bottomSheet.getInnerFragment();
                if (fragment != null && fragment instanceof MapBottomSheetFragment) {
                    ((MapBottomSheetFragment) fragment).shareLocation();
                }
            }
        });
    }

    @Override
    protected void initData() {
        if (getArguments() != null)
            handleBundleAction(getArguments());

        // When the routing_types resource is empty the routing label and the frequent-link
        // background are hidden; the TypedArray must be recycled after use.
        TypedArray array = getResources().obtainTypedArray(R.array.routing_types);
        if (array.length() == 0) {
            routingLabel.setVisibility(View.GONE);
            frequentLinkBackLayout.setVisibility(View.GONE);
        }
        array.recycle();
    }

    /**
     * Shows road details for the bundle's x and y: a road sheet that is already showing is moved
     * to the new place, otherwise a new expandable sheet with two peek heights is opened.
     */
    private void showRoadByPos(Bundle data) {
        try {
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof RoadDetailFragment2) {
                ((RoadDetailFragment2) bottomSheet.getInnerFragment()).updatePlace(new MapPos(data.getDouble("x"), data.getDouble("y")));

                // Clears the activity's pending-detail flag once the request has been served by
                // updating the current sheet.
                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).detailRequestPending = false;
            } else {
                // peekOnDismiss, canExpand and the two peek heights configure how the new sheet
                // opens; show() then places RoadDetailFragment2 inside bottomSheet with the bundle
                // as its arguments.
                new BottomSheetRequest.Builder<>(getActivity(), bottomSheet, RoadDetailFragment2.class)
                        .setPeekOnDismiss(true)
                        .setCanExpand(true)
                        .setPeekHeights(RoadDetailFragment2.FIRST_PEEK_HEIGHT, RoadDetailFragment2.SECOND_PEEK_HEIGHT)
                        .setArguments(data)
                        .build()
                        .show();

                // The helper is shown only when the sheet has more than one peek height, and the
                // frequent links replace the user helper.
                showHelper();
                showFrequentLinks();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Like showRoadByPos, but an existing road sheet is replaced with the bundle's title, type and
     * zoom as well as its position.
     */
    private void showRoadByNode(Bundle data) {
        try {
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof RoadDetailFragment2) {
                ((RoadDetailFragment2) bottomSheet.getInnerFragment()).replacePlace(
                        new MapPos(data.getDouble("x"), data.getDouble("y")),
                        data.getString("title"), data.getString("type"), data.getFloat("zoom"));

                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).detailRequestPending = false;
            } else {
                new BottomSheetRequest.Builder<>(getActivity(), bottomSheet, RoadDetailFragment2.class)
                        .setPeekOnDismiss(true)
                        .setCanExpand(true)
                        .setPeekHeights(RoadDetailFragment2.FIRST_PEEK_HEIGHT, RoadDetailFragment2.SECOND_PEEK_HEIGHT)
                        .setArguments(data)
                        .build()
                        .show();

                showHelper();
                showFrequentLinks();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Always opens a new single-peek sheet, whatever is currently showing.
     */
    public void showPersonWhereIs(Bundle data) {
        try {
            new BottomSheetRequest.Builder<>(getActivity(), bottomSheet, PersonWhereIsFragment.class)
                    .setPeekOnDismiss(true)
                    .setPeekHeights(PersonWhereIsFragment.FIRST_PEEK_HEIGHT)
                    .setArguments(data)
                    .build()
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reuses a showing POI sheet: if its current item has the same point_id the sheet rises to
     * peek index 1, otherwise the new id is passed to it; with no POI sheet showing a new two-peek
     * sheet is opened.
     */
    public void showPointDetail(Bundle data) {
        try {
            int id = data.getInt("point_id");
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof PoiBottomSheetFragment) {
                PoiItem item = ((PoiBottomSheetFragment) bottomSheet.getInnerFragment()).openMetroTimings();
                // A null item from the current sheet counts as a different point, so the id is
                // sent instead of expanding.
                if (item != null && item.getId() == id) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((PoiBottomSheetFragment) bottomSheet.getInnerFragment()).sendPeekIndex(id);
                }

                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).detailRequestPending = false;
            } else {
                new BottomSheetRequest.Builder<>(getActivity(), bottomSheet, PointDetailFragment2.class)
                        .setPeekOnDismiss(true)
                        .setCanExpand(true)
                        .setPeekHeights(PointDetailFragment2.FIRST_PEEK_HEIGHT, PointDetailFragment2.SECOND_PEEK_HEIGHT)
                        .setArguments(data)
                        .build()
                        .show();

                showHelper();
                showFrequentLinks();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same flow as showPointDetail for online points, keyed by point_id.
     */
    public void showOnlinePointDetail(Bundle data) {
        try {
            int id = data.getInt("point_id");

            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof OnlinePointDetailFragment) {
                if (((OnlinePointDetailFragment) bottomSheet.getInnerFragment()).openMetroTimings().getId() == id) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((PoiBottomSheetFragment) bottomSheet.getInnerFragment()).sendPeekIndex(id);
                }

                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).detailRequestPending = false;
            } else {
                new BottomSheetRequest.Builder<>(getActivity(), bottomSheet, OnlinePointDetailFragment.class)
                        .setPeekOnDismiss(true)
                        .setCanExpand(true)
                        .setPeekHeights(OnlinePointDetailFragment.FIRST_PEEK_HEIGHT, OnlinePointDetailFragment.SECOND_PEEK_HEIGHT)
                        .setArguments(data)
                        .build()
                        .show();

                showHelper();
                showFrequentLinks();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keyed by the bundle's "tid"; a matching taxi raises the sheet to peek index 1, a different
     * one is handed to the showing fragment, and a new sheet has one peek height and no helper or
     * frequent links.
     */
    public void showTaxiDetail(Bundle data) {
        try {
            int taxiId = data.getInt("tid");
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof TaxiDetailFragment) {
                if (((TaxiDetailFragment) bottomSheet.getInnerFragment()).openMetroPrices() == taxiId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((TaxiDetailFragment) bottomSheet.getInnerFragment()).sendPeekIndex(taxiId);
                }

                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).detailRequestPending = false;
            } else {
                new BottomSheetRequest.Builder<>(getActivity(), bottomSheet, TaxiDetailFragment.class)
                        .setPeekOnDismiss(true)
                        .setPeekHeights(TaxiDetailFragment.FIRST_PEEK_HEIGHT)
                        .setArguments(data)
                        .build()
                        .show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keyed by the long "bid": a matching line raises the sheet, a different one is loaded into
     * the showing fragment with its "ln" name and the "srx"/"sry" position, and a new sheet gets
     * two peek heights and the helper but no frequent links.
     */
    public void showBusLineDetail(Bundle data) {
        try {
            long busId = data.getLong("bid");
            String line = data.getString("ln");
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof BusLineDetailFragment) {
                if (((BusLineDetailFragment) bottomSheet.getInnerFragment()).openMetroPrices() == busId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((BusLineDetailFragment) bottomSheet.getInnerFragment()).setLine(busId, line, new MapPos(data.getDouble("srx"), data.getDouble("sry")));
                }

                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).detailRequestPending = false;
            } else {
                new BottomSheetRequest.Builder<>(getActivity(), bottomSheet, BusLineDetailFragment.class)
                        .setPeekOnDismiss(true)
                        .setCanExpand(true)
                        .setPeekHeights(BusLineDetailFragment.FIRST_PEEK_HEIGHT, BusLineDetailFragment.SECOND_PEEK_HEIGHT)
                        .setArguments(data)
                        .build()
                        .show();

                showHelper();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keyed by the int "sid": a matching station raises the sheet to peek index 1, otherwise the
     * showing fragment switches to the new station.
     */
    public void showBusStationDetail(Bundle data) {
        try {
            int stationId = data.getInt("sid");
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof BusStationDetailFragment) {
                if (((BusStationDetailFragment) bottomSheet.getInnerFragment()).getStationId() == stationId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((BusStationDetailFragment) bottomSheet.getInnerFragment()).setStationId(stationId);
                }

                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).detailRequestPending = false;
            } else {
                new BottomSheetRequest.Builder<>(getActivity(), bottomSheet, BusStationDetailFragment.class)
                        .setPeekOnDismiss(true)
                        .setCanExpand(true)
                        .setPeekHeights(BusStationDetailFragment.FIRST_PEEK_HEIGHT, BusStationDetailFragment.SECOND_PEEK_HEIGHT)
                        .setArguments(data)
                        .build()
                        .show();

                showHelper();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Events are identified by position: exact equality of both coordinates with the showing event
     * only refreshes its position, any difference replaces the title, description, icon and
     * position.
     */
    public void showEventDetail(Bundle data) {
        try {
            MapPos position = new MapPos(data.getDouble("x"), data.getDouble("y"));
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof EventDetailFragment) {
                MapPos current = ((EventDetailFragment) bottomSheet.getInnerFragment()).getPosition();
                if (current.getX() == position.getX() && current.getY() == position.getY()) {
                    ((EventDetailFragment) bottomSheet.getInnerFragment()).updatePosition();
                } else {
                    ((EventDetailFragment) bottomSheet.getInnerFragment()).setEvent(data.getString("title"), data.getString("description"), data.getInt("icon"), position);
                }

                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).detailRequestPending = false;
            } else {
                new BottomSheetRequest.Builder<>(getActivity(), bottomSheet, EventDetailFragment.class)
                        .setPeekOnDismiss(true)
                        .setPeekHeights(EventDetailFragment.FIRST_PEEK_HEIGHT)
                        .setArguments(data)
                        .build()
                        .show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Always opens a new single-peek measuring sheet.
     */
    public void showMeasure(Bundle data) {
        try {
            new BottomSheetRequest.Builder<>(getActivity(), bottomSheet, MeasureFragment.class)
                    .setPeekOnDismiss(true)
                    .setPeekHeights(MeasureFragment.FIRST_PEEK_HEIGHT)
                    .setArguments(data)
                    .build()
                    .show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * A showing message sheet only gets its text replaced from the "message" key; otherwise a new
     * single-peek sheet is opened.
     */
    public void showMessage(Bundle data) {
        try {
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof MessageFragment) {
                ((MessageFragment) bottomSheet.getInnerFragment()).setMessage(data.getString("message"));

                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).detailRequestPending = false;
            } else {
                new BottomSheetRequest.Builder<>(getActivity(), bottomSheet, MessageFragment.class)
                        .setPeekOnDismiss(true)
                        .setPeekHeights(MessageFragment.FIRST_PEEK_HEIGHT)
                        .setArguments(data)
                        .build()
                        .show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Keyed by "cam_id": the same camera only refreshes its position, another camera is shown in
     * the existing sheet with its title and x/y position.
     */
    public void showCameraDetail(Bundle data) {
        try {
            int cameraId = data.getInt("cam_id");

            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof CameraDetailFragment) {
                if (((CameraDetailFragment) bottomSheet.getInnerFragment()).getCameraId() == cameraId) {
                    ((CameraDetailFragment) bottomSheet.getInnerFragment()).updatePosition();
                } else {
                    ((CameraDetailFragment) bottomSheet.getInnerFragment()).showCamera(cameraId, data.getString("title"),
                            new MapPos(data.getDouble("x"), data.getDouble("y")));
                }


                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).detailRequestPending = false;
            } else {
                new BottomSheetRequest.Builder<>(getActivity(), bottomSheet, CameraDetailFragment.class)
                        .setPeekOnDismiss(true)
                        .setPeekHeights(CameraDetailFragment.FIRST_PEEK_HEIGHT)
                        .setArguments(data)
                        .build()
                        .show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Keyed by "event_id": a matching event raises the sheet, another replaces the name,
     * description, unit, date and link; a new sheet is expandable with a single peek height.
     */
    public void showCultureEventDetail(Bundle data) {
        try {
            int eventId = data.getInt("event_id");
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof CultureEventDetailFragment) {
                if (((CultureEventDetailFragment) bottomSheet.getInnerFragment()).openMetroPrices() == eventId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((CultureEventDetailFragment) bottomSheet.getInnerFragment()).setEvent(eventId, new MapPos(data.getDouble("x"), data.getDouble("y"))
                            , data.getString("name"), data.getString("description"), data.getString("unit"), data.getString("date"), data.getString("link"));
                }

                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).detailRequestPending = false;
            } else {
                new BottomSheetRequest.Builder<>(getActivity(), bottomSheet, CultureEventDetailFragment.class)
                        .setPeekOnDismiss(true)
                        .setCanExpand(true)
                        .setPeekHeights(CultureEventDetailFragment.FIRST_PEEK_HEIGHT)
                        .setArguments(data)
                        .build()
                        .show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keyed by "lineNumber": a matching metro line raises the sheet to peek index 1, otherwise the
     * showing fragment loads the new line; exceptions here are discarded without logging.
     */
    public void showMetroLineDetail(Bundle data) {
        try {
            int line = data.getInt("lineNumber");
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof MetroLineDetailFragment) {
                if (((MetroLineDetailFragment) bottomSheet.getInnerFragment()).openMetroPrices() == line) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((MetroLineDetailFragment) bottomSheet.getInnerFragment()).loadLine(line);
                }

                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).detailRequestPending = false;
            } else {
                new BottomSheetRequest.Builder<>(getActivity(), bottomSheet, MetroLineDetailFragment.class)
                        .setPeekOnDismiss(true)
                        .setCanExpand(true)
                        .setPeekHeights(MetroLineDetailFragment.FIRST_PEEK_HEIGHT)
                        .setArguments(data)
                        .build()
                        .show();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Keyed by "stationId", with the same match-or-replace flow as the metro line; a new sheet has
     * one peek height and is not marked expandable.
     */
    public void showMetroStationDetail(Bundle data) {
        try {
            int station = data.getInt("stationId");
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof MetroStationDetailFragment) {
                if (((MetroStationDetailFragment) bottomSheet.getInnerFragment()).openMetroPrices() == station) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((MetroStationDetailFragment) bottomSheet.getInnerFragment()).showStation(station);
                }

                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).detailRequestPending = false;
            } else {
                new BottomSheetRequest.Builder<>(getActivity(), bottomSheet, MetroStationDetailFragment.class)
                        .setPeekOnDismiss(true)
                        .setPeekHeights(MetroStationDetailFragment.FIRST_PEEK_HEIGHT)
                        .setArguments(data)
                        .build()
                        .show();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Keyed by the int "busId": a matching bus raises the sheet, another is updated with its
     * lineId, accessibility flag and x/y position; exceptions are discarded without logging.
     */
    public void showBusDetail(Bundle data) {
        try {
            int busId = data.getInt("busId");
            long lineId = data.getLong("lineId");
            boolean isAccessibility = data.getBoolean("is_accessibility");
            MapPos pos = new MapPos(data.getDouble("x"), data.getDouble("y"));
            if (bottomSheet.isSheetShowing() && bottomSheet.getInnerFragment() != null && bottomSheet.getInnerFragment() instanceof BusDetailFragment) {
                if (((BusDetailFragment) bottomSheet.getInnerFragment()).getBusId() == busId) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    ((BusDetailFragment) bottomSheet.getInnerFragment()).updateBus(busId, lineId, isAccessibility, pos);
                }

                if (getActivity() != null && getActivity() instanceof MainActivity2)
                    ((MainActivity2) getActivity()).detailRequestPending = false;
            } else {
                new BottomSheetRequest.Builder<>(getActivity(), bottomSheet, BusDetailFragment.class)
                        .setPeekOnDismiss(true)
                        .setPeekHeights(BusDetailFragment.FIRST_PEEK_HEIGHT)
                        .setArguments(data)
                        .build()
                        .show();
            }
        } catch (Exception ex) {

        }
    }


    @Override
    protected void initViews() {
        expandLabel.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        nearbyTransportLabel.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        nearbyLabel.getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.float_bottom_sheet_fragment, null);
        bottomSheet = (BottomSheetLayout) view.findViewById(R.id.bslMain);
        helperView = view.findViewById(R.id.vBSLHelper);
        helperShadowView = view.findViewById(R.id.vBSLHelperShadow);
        frequentLinkView = view.findViewById(R.id.vFrequentLink);
        expandLabel = (TextView) view.findViewById(R.id.tvExpand);
        nearbyTransportLabel = (TextView) view.findViewById(R.id.tvNearbyTransportation);
        nearbyLabel = (TextView) view.findViewById(R.id.tvNearby);
        routingLabel = (TextView) view.findViewById(R.id.tvRouting);
        userHelperView = view.findViewById(R.id.vUserHelper);
        helperLabel = (TextView) view.findViewById(R.id.tvHelper);
        actionLabel = (TextView) view.findViewById(R.id.tvAction);
        moreActionView = view.findViewById(R.id.vMoreAction);
        menuButton = (ImageButton) view.findViewById(R.id.ibMenu);
        closeButton = (ImageButton) view.findViewById(R.id.ibClose);
        centerScreenIcon = (ImageView) view.findViewById(R.id.ivCenterScreen);
        streetViewLayout = (RelativeLayout) view.findViewById(R.id.rlStreetView);
        streetViewImage = (ImageView) view.findViewById(R.id.ivStreetView);
        frequentLinkBackLayout = (LinearLayout) view.findViewById(R.id.llFrequentLinkBack);


        return view;
    }

    /**
     * Returns null while the view is not ready, so callers check for null before using the map
     * fragment; otherwise the activity is cast to MainActivity2.
     */
    private FloatMapFragment getMapFragment() {
        if (isViewReady()) {
            return ((MainActivity2) getActivity()).getMapFragment();
        } else {
            return null;
        }
    }

    public void showCenterScreen() {
        centerScreenIcon.setVisibility(View.VISIBLE);
    }

    public void hideCenterScreen() {
        centerScreenIcon.setVisibility(View.GONE);
    }

    public void showMenuButton() {
        menuButton.setVisibility(View.VISIBLE);
    }

    public void hideMenuButton() {
        menuButton.setVisibility(View.GONE);
    }

    /**
     * The helper bar only makes sense when the sheet can switch between peeks: with 0 or 1 peek
     * heights it is hidden, with 2 or more it is shown and reset to the details text and info
     * icon.
     */
    public void showHelper() {
        if (bottomSheet.getPeekSheetSize() <= 1) {
            helperView.setVisibility(View.GONE);
        } else if (bottomSheet.getPeekSheetSize() > 1) {
            helperView.setVisibility(View.VISIBLE);
            helperLabel.setText("نمایش جزییات");
            helperLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_info_outline_white_24dp), null);
            helperLabel.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Frequent links and the user helper share the same place, so showing one hides the other.
     */
    private void showFrequentLinks() {
        frequentLinkView.setVisibility(View.VISIBLE);
        userHelperView.setVisibility(View.GONE);
    }

    public BottomSheetLayout getBottomSheet() {
        return bottomSheet;
    }

    /**
     * Shows the action label with the given text and a right-side icon from the drawable resource
     * id, and replaces any earlier click handler with one that runs listener.
     */
    public void showMoreAction(final String action, int drawable, final Runnable listener) {
        actionLabel.setVisibility(View.VISIBLE);
        actionLabel.setText(action);
        actionLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(drawable), null);
        actionLabel.setOnClickListener((view) -> runMoreAction(listener, view));
    }

    /**
     * The listener is posted to a Handler bound to the clicking thread's looper, so it runs after
     * the current click dispatch finishes; a null listener does nothing.
     */
    private static void runMoreAction(Runnable listener, View view) {
        if (listener != null) {
            Handler handler = new Handler();
            handler.post(listener);
        }
    }

    @Override
    public boolean handleIntent(Intent intent, Runnable listener) {
        switch (intent.getAction()) {
            case "CLOSE_BOTTOM_SHEET":
                closeSheet(false);
                return false;
            case "SET_PEEK_ACTIVE_INDEX":
                bottomSheet.setPeekActiveIndex(intent.getExtras().getInt("index"));
                return false;
            case "ADD_PEEK_INDEX":
                // The peek value arrives as an int extra and is widened to float for
                // addPeekHeight.
                bottomSheet.addPeekHeight((float) intent.getExtras().getInt("peek"));
                return false;
            case "HEADER_CLICK_HANDLER":
                // A header tap raises a multi-peek sheet to its second peek, or fully expands a
                // single-peek sheet when it is expandable.
                if (bottomSheet.getPeekSheetSize() > 1) {
                    bottomSheet.setPeekActiveIndex(1);
                } else {
                    if (bottomSheet.isExpandable()) {
                        bottomSheet.expandSheet();
                    }
                }
                return false;
            case "RELOAD_SECOND_SIZE":
                // Replaces the height at peek index 1 with the "peek" extra.
                bottomSheet.setPeekSize(1, intent.getExtras().getInt("peek"));
                return false;
            case "HIDE_MENU":
                hideMenuButton();
                return false;
            case "SHOW_MENU":
                showMenuButton();
                return false;
            case "MORE_ACTION":
                // The listener passed to handleIntent becomes the click action of the more-action
                // label.
                showMoreAction(intent.getExtras().getString("title"), intent.getExtras().getInt("resId"), listener);
                return false;
            case "LOCK":
                bottomSheet.lock();
                return false;
            case "UNLOCK":
                bottomSheet.unlock();
                return false;
            case "SHOW_CENTER_SCREEN":
                showCenterScreen();
                return false;
            case "ACTIVE_INNER_CLOSE":
                bottomSheet.setInnerCloser(true);
                return false;
            case "SHOW_HELPER":
                showHelper();
                return false;
            case "CAN_EXPAND":
                bottomSheet.setCanExpand(true);
                return false;
            case "CAN_NOT_EXPAND":
                bottomSheet.setCanExpand(false);
                return false;
            case "SHOW_PANORAMA":
                // The x and y extras are projected map coordinates; showPanorama converts them to
                // WGS84.
                showPanorama(new MapPos(intent.getExtras().getDouble("x"), intent.getExtras().getDouble("y")));
                return false;
            case "HIDE_PANORAMA":
                hidePanorama();
                return false;
            default:
                return super.handleIntent(intent, listener);
        }
    }

    @Override
    public boolean isNavigationAllowed() {
        if (bottomSheet.getPeekActiveIndex() > 0) {
            // The event is built with ACTION_UP and KEYCODE_UNKNOWN, while KEYCODE_BACK is passed
            // as the key code argument.
            KeyEvent backPressEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_UNKNOWN);
            bottomSheet.onKeyPreIme(KeyEvent.KEYCODE_BACK, backPressEvent);
            return false;
        } else {
            if (!backPressed) {
                backPressed = true;
                closeSheet(false);
                return true;
            } else {
                return true;
            }
        }
    }

    /**
     * Shared close path: isIntent is false for dismissals and back presses and true when close()
     * runs, and only the false path resets bus fragments and dispatches the close intent.
     */
    private void closeSheet(boolean isIntent) {
        // Map overlays are cleared and the GPS button restored only when the activity's stack
        // holds fewer than two entries and the map fragment is available.
        if (((MainActivity2) getActivity()).getStackSize() < 2 && getMapFragment() != null) {
            getMapFragment().clearPin();
            getMapFragment().clearPolygon();
            getMapFragment().clearAccuracyCircle();
            getMapFragment().clearPoiLayer();
            getMapFragment().showGpsButton();
            getMapFragment().clearClickablePin();
        }

        hidePanorama();
        hideCenterScreen();
        // Stops the scroll listener from updating views until onSheetShown clears the flag.
        isClosing = true;
        // Bus line and bus detail fragments get their activity flag reset only on the non-intent
        // path and only while their sheet is still showing.
        if (!isIntent && bottomSheet != null && bottomSheet.isSheetShowing()
                && bottomSheet.getInnerFragment() != null
                && bottomSheet.getInnerFragment() instanceof BusLineDetailFragment) {
            ((BusLineDetailFragment) bottomSheet.getInnerFragment()).resetActivityFlag();
        }

        if (!isIntent && bottomSheet != null && bottomSheet.isSheetShowing()
                && bottomSheet.getInnerFragment() != null
                && bottomSheet.getInnerFragment() instanceof BusDetailFragment) {
            ((BusDetailFragment) bottomSheet.getInnerFragment()).resetActivityFlag();
        }


        // Other parts of the activity are told the sheet closed, unless this close came from
        // close() or a back press has already been handled.
        if (!isIntent && !backPressed) {
            ((MainActivity2) getActivity()).dispatchIntent(FloatBottomSheetFragment.class.getName(), new Intent("CLOSE_BOTTOM_SHEET"));
        }

        // The pending-detail flag is cleared on every close while an activity is attached.
        if (getActivity() != null)
            ((MainActivity2) getActivity()).detailRequestPending = false;
    }

    @Override
    public void close() {
        super.close();
        closeSheet(true);
    }


}
