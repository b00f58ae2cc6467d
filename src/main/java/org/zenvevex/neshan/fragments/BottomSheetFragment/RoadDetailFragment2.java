/*
 * Shows a bottom sheet for a chosen map point, either as a named place built from the fragment
 * arguments or as a bare point whose nearest road is looked up. Both paths go through
 * showPlaceOptions. It pins the position, stores it in extras under "pos" and builds the menu that
 * onActionSelected, the sharing code and onSheetStateChanged later read from. For a bare point,
 * showPoint adds toolbar actions and starts a RoadDataThread. The thread posts a local
 * nearest-point result and a network road result to a RoadHandler, which updates the title and
 * icon on the main thread, and a road result stops later point results from replacing it.
 * resetViews runs before a place is shown again, so the old panorama and selection are cleared
 * first.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.NeshanConfig;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.MapBottomSheetFragment;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.handler.IntentLauncher;
import org.zenvevex.neshan.handler.RoadTypeHelper;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.MapIcons;
import org.zenvevex.neshan.model.IdMessage;
import org.zenvevex.neshan.model.common.ExtendedMenuItem;
import org.zenvevex.neshan.model.common.ToolbarItem;
import org.zenvevex.neshan.model2.Road;
import org.zenvevex.neshan.routing.cache.PointCache;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.util.BitmapUtils2;
import org.zenvevex.neshan.util.DimenUtils;
import org.zenvevex.neshan.util.StringUtils;
import org.talsario.core.MapPos;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RoadDetailFragment2 extends MapBottomSheetFragment {
    /**
     * Road from the network lookup, null until applyRoadInfo receives one; the report actions pass
     * it to openErrorRoadReport as it is.
     */
    private Road roadInfo;
    /**
     * WGS84 position for which a panorama was requested, or null when none was; updatePlace
     * compares against it and resetViews clears it.
     */
    private MapPos panoramaPos;
    /**
     * True on the named-place path, where the add-place menu item is left out and a collapsed
     * sheet restores zoomLevel instead of keeping the current zoom.
     */
    private boolean hasTitle = false;
    private float zoomLevel = 0;
    private View reportButton;
    private View addNameButton;
    private View measureButton;
    /**
     * Marks the current lookup: showNamedPlace sets it to null and showPoint replaces it, so a
     * RoadHandler from an earlier lookup fails its identity check and drops its messages.
     */
    private RoadHandler handler;

    @Override
    protected void initContent() {
        super.initContent();
        // Coordinates come from the x and y arguments; an empty title or type, or a zoom of zero
        // or less, falls back to showPlace, so a title with zoom 0 still shows a bare point.
        MapPos pos = new MapPos(this.getArguments().getDouble("x"), this.getArguments().getDouble("y"));
        String title = this.getArguments().getString("title");
        String icon = this.getArguments().getString("type");
        float zoom = this.getArguments().getFloat("zoom");
        if (StringUtils.isNotEmpty(title) && StringUtils.isNotEmpty(icon) && zoom > 0)
            this.showNamedPlace(pos, title, icon, zoom);
        else
            this.showPlace(pos);
    }

    private void showNamedPlace(final MapPos pos, String title, String icon, float zoom) {
        hasTitle = true;
        // Nulling the handler silences any lookup still running for a previously shown bare point.
        handler = null;
        zoomLevel = zoom;
        addPeek(16);
        showPlaceOptions(pos);
        // showPlaceOptions runs first so it can close the sheet for another host; everything below
        // casts the activity to MainActivity2 and needs that host.
        if (isNotMainActivityHost())
            return;
        setH1(title, R.color.theme_color, R.color.white);
        setIcon(MapIcons.getIcon(getContext(), icon), null, 1.0F);
        ((MainActivity2) getActivity()).handleIntent(new Intent("CAN_NOT_EXPAND"));
        hideLoading();
        // The routing action passes pos as the destination and whatever title the header shows
        // when it is tapped.
        addHeaderAction("مسیریابی", R.drawable.ic_directions_white_18dp, new Runnable() {
            @Override
            public void run() {
                ((MainActivity2) getActivity()).openRouting(null, null, pos, getH1Text(), false, true, true);
            }
        });
    }

    private void showPlace(MapPos pos) {
        hasTitle = false;
        showPlaceOptions(pos);
        if (isNotMainActivityHost())
            return;
        showPoint(pos);
        ((MainActivity2) getActivity()).handleIntent(new Intent("CAN_EXPAND"));
    }

    public void updatePlace(MapPos pos) {
        // Converted to WGS84 because panoramaPos is stored that way; the sheet reloads unless this
        // exact panorama position is already shown, so with panoramaPos null every call reloads.
        MapPos fixPos = MapView.projection.toWgs84(pos);
        if (panoramaPos == null || fixPos.getX() != panoramaPos.getX() || fixPos.getY() != panoramaPos.getY()) {
            resetViews();
            showPlace(pos);
        }
    }

    public void replacePlace(MapPos pos, String title, String icon, float zoom) {
        resetViews();
        showNamedPlace(pos, title, icon, zoom);
    }

    @Override
    protected void onActionSelected(int actionIndex) {
        super.onActionSelected(actionIndex);
        // The cases match the IdMessage ids added in showPlaceOptions; id 2 is only offered for
        // bare points, so case 2 is not reached from a named place's menu.
        switch (actionIndex) {
            case 0:
                showPoiOnMap();
                break;
            case 1:
                addToPersonalPlaces();
                break;
            case 2:
                openMetroTimings();
                break;

            case 3:
                openMetroPrices();
                break;
            case 4:
                // pos was stored by showPlaceOptions before any menu item existed.
                MapPos mapPos = (MapPos) extras.get("pos");
                MainActivity2 mainActivity = (MainActivity2) getActivity();
                mainActivity.showMeasure(mapPos);
                break;
            case 5:
                MapPos pos = (MapPos) extras.get("pos");
                IntentLauncher.openEventReport(getContext(), pos);
                break;
        }
    }

    /**
     * Shares plain text: the stored title line, when applyRouteResult or applyRoadInfo set one,
     * then a map link; the query puts Y before X, so WGS84 X 51.4 and Y 35.7 give q=35.7,51.4.
     */
    public void openMetroPrices() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        StringBuilder title = new StringBuilder();
        if (extras.get("title") != null) {
            title.append(extras.get("title")).append('\n');
        }
        MapPos pos = MapView.projection.toWgs84((MapPos) extras.get("pos"));
        String mapLink = title + "http://maps.google.com/maps?" +
                "q=" + pos.getY() + "," + pos.getX();
        sendIntent.putExtra(Intent.EXTRA_TEXT, mapLink);
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));
    }

    /**
     * Opens the add-point screen at the stored position, passing the map's current zoom, rotation
     * and focus so that screen starts from the same view.
     */
    private void openMetroTimings() {
        MapPos pos = (MapPos) extras.get("pos");
        MapView mapView = getMapView();
        IntentLauncher.openAddPoint(getContext(), 1,
                pos.getX(), pos.getY(), -1, -1, mapView.getZoom(), mapView.getMapRotation(),
                mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
    }

    private void showPlaceOptions(final MapPos pos) {
        // Every display path starts here; a host other than MainActivity2 closes the sheet and
        // returns, which is why callers check the host again afterwards.
        if(isNotMainActivityHost()){
            closeSheet();
            return;
        }
        ((MainActivity2) getActivity()).getMapFragment().replacePin(pos);
        extras.put("pos", pos);
        List<ExtendedMenuItem> actions = new ArrayList<>();
        // The first share action is offered only when that messaging package is installed; share
        // and personal are always added.
        if (AppHelper.isPackageInstalled(getActivity(), "org.telegram.messenger"))
            actions.add(RoadDetailFragment2.this.actions.get("telegram"));
        actions.add(RoadDetailFragment2.this.actions.get("share"));
        actions.add(RoadDetailFragment2.this.actions.get("personal"));

        setActions(actions);

        // These ids are the actionIndex values that onActionSelected switches on.
        items.add(new IdMessage(0, "این دوروبرها"));
        items.add(new IdMessage(1, "ذخیره در مکان\u200cهای شخصی"));

        if (!hasTitle)
            items.add(new IdMessage(2, "اضافه کردن مکان"));
        items.add(new IdMessage(5, "اضافه کردن رویداد"));
        items.add(new IdMessage(3, "اشتراک گذاری"));
        items.add(new IdMessage(4, "اندازه\u200cگیری"));
        // The coordinate chip copies the same formatted coordinates it displays.
        addTextAction(new ToolbarItem(StringUtils.formatCoordinates(pos), R.drawable.ic_gps_fixed_white_18dp,
                new Runnable() {
                    @Override
                    public void run() {
                        AppHelper.copyToClipboard(getActivity(), StringUtils.toCopyText(StringUtils.formatCoordinates(pos)), "موقعیت");
                    }
                }), true);

        if (AppHelper.isPackageInstalled(getContext(), "org.telegram.messenger")) {
            onContentReset();
        }
        addPeek(8);
        showMoreButton();
        reloadPeekSize();
    }

    /**
     * Centers the map on the point at the current zoom and builds the bare-point toolbar;
     * road-dependent buttons start hidden until applyRoadInfo shows them.
     */
    private void showPoint(final MapPos pos) {
        ((MainActivity2) getActivity()).getMapFragment().replacePin(pos);
        ((MainActivity2) getActivity()).getMapView().moveTo(pos, ((MainActivity2) getActivity()).getMapView().getZoom(), 0.5f);

        setH1("نقطه انتخاب شده", R.color.theme_color, R.color.white);
        setIcon(getResources().getDrawable(R.drawable.ic_marker), null, 1.0F);

        // Only the kashan flavor offers adding a road name
        if ("karaj".equals("kashan")) {
            addNameButton = addTextAction(new ToolbarItem("اضافه کردن نام معبر", R.drawable.ic_location_on_white_18dp,
                    new Runnable() {
                        @Override
                        public void run() {
                            IntentLauncher.openErrorRoadReport(getActivity(), roadInfo, pos);
                        }
                    }), false);
            addNameButton.setVisibility(View.GONE);
        }



        addTextAction(new ToolbarItem("اضافه کردن مکان جدید", R.drawable.ic_add_location_white_18dp,
                new Runnable() {
                    @Override
                    public void run() {
                        MapView mapView = getMapView();
                        IntentLauncher.openAddPoint(getContext(), 1,
                                pos.getX(), pos.getY(), -1, -1, mapView.getZoom(), mapView.getMapRotation(),
                                mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
                    }
                }), true);
        addTextAction(new ToolbarItem("اضافه کردن رویداد", R.drawable.ic_location_on_white_18dp, new Runnable() {
            @Override
            public void run() {
                IntentLauncher.openEventReport(getContext(), pos);
            }
        }), true);
        // The separator before the measure action is kept in measureButton so applyRoadInfo can
        // set its visibility.
        measureButton = addSeparator(true);
        measureButton.setVisibility(View.GONE);
        addTextAction(new ToolbarItem("اندازه\u200cگیری", R.drawable.ic_straighten_white_18dp,
                new Runnable() {
                    @Override
                    public void run() {
                        MapPos mapPos = (MapPos) extras.get("pos");
                        MainActivity2 mainActivity = (MainActivity2) getActivity();
                        mainActivity.showMeasure(mapPos);
                    }
                }), true);
        measureButton.setVisibility(View.VISIBLE);
        addPeek(17);
        // Hidden because roadInfo is still null at this point; applyRoadInfo makes it visible once
        // a road arrives.
        reportButton = addTextAction(new ToolbarItem("گزارش اشکال برای این معبر", R.drawable.ic_report_white_18dp,
                new Runnable() {
                    @Override
                    public void run() {
                        IntentLauncher.openErrorRoadReport(getActivity(), roadInfo, pos);
                    }
                }), false);
        reportButton.setVisibility(View.GONE);

        // A panorama is requested only when NeshanConfig.reservedTextC is non-empty, and only then
        // is panoramaPos recorded for updatePlace.
        if(StringUtils.isNotEmpty(NeshanConfig.reservedTextC)) {
            Intent intent = new Intent("SHOW_PANORAMA");
            intent.putExtra("x", pos.getX());
            intent.putExtra("y", pos.getY());
            ((MainActivity2) getActivity()).handleIntent(intent);
            panoramaPos = MapView.projection.toWgs84(pos);
        }

        reloadPeekSize();

        // The handler must be assigned before the RoadDataThread is built below, since its
        // constructor copies this field as its message target.
        handler = new RoadHandler(this);
        showLoading();
        addHeaderAction("مسیریابی", R.drawable.ic_directions_white_18dp, new Runnable() {
            @Override
            public void run() {
                ((MainActivity2) getActivity()).openRouting(null, null, pos, getH1Text(), false, true, true);
            }
        });
        // Loading stays visible until the first message of either kind reaches the handler.
        new RoadDataThread(pos).start();
    }

    @Override
    protected void resetViews() {
        super.resetViews();
        // The panorama and map-selection calls need the MainActivity2 host, but panoramaPos is
        // cleared in every case so updatePlace reloads next time.
        if (isMainActivityHost()) {
            ((MainActivity2) getActivity()).handleIntent(new Intent("HIDE_PANORAMA"));
            if (getFloatMapFragment() != null)
                getFloatMapFragment().clearSelection();
        }
        panoramaPos = null;
    }

    /**
     * Applies the local nearest-point result. A blank title falls back to the selected-point
     * label, which also becomes the share title. The icon comes from loadIcon, with the marker
     * drawable used on IOException, and any other exception is only logged.
     */
    private void applyRouteResult(PointCache pointCache) {
        if (isMainActivityHost()) {
            try {
                if (pointCache.getTitle() == null || pointCache.getTitle().trim().length() == 0)
                    pointCache.setTitle("نقطه انتخاب شده");
                setH1Text(pointCache.getTitle());
                extras.put("title", pointCache.getTitle());
                try {
                    setIcon(loadIcon(pointCache.getIcon()), null, 1.0F);
                } catch (IOException e) {
                    setIcon(getResources().getDrawable(R.drawable.ic_marker), null, 1.0F);
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void applyRoadInfo(Road info) {
        // A null info is ignored, which covers a network response with no body.
        if (isMainActivityHost() && info != null)
            try {
                // Returns if the fragment is detached by the time the message runs, because the
                // label and icon lookups need a context.
                if (getContext() == null)
                    return;
                roadInfo = info;
                measureButton.setVisibility(View.VISIBLE);
                reportButton.setVisibility(View.VISIBLE);
                addPeek(32);
                // Bridge wins when bridge is 1, then tunnel when tunnel is 1; otherwise
                // RoadTypeHelper maps the highway class to a label.
                String type = roadInfo.bridge != null && roadInfo.bridge == 1 ? "پل" :
                        roadInfo.tunnel != null && roadInfo.tunnel == 1 ? "تونل" : RoadTypeHelper.toPersianRoadType(roadInfo.highway);
                // An unnamed road gets the type label plus an unnamed suffix and grows the peek
                // again; addNameButton is only shown if it was created.
                if (!roadInfo.hasName(getContext())) {
                    roadInfo.name = type + " بدون نام";
                    if (addNameButton != null)
                        addNameButton.setVisibility(View.VISIBLE);
                    addPeek(32);
                } else {
                    // Arabic yeh is turned into Persian yeh before matching. The type prefix is
                    // skipped when the name already contains the type or a square or boulevard
                    // word, so a name already holding the type stays as it is, and any other name
                    // gets the type in front.
                    String name = roadInfo.name.replace("ي", "ی");
                    if (name.contains("میدان") || name.contains(type) || name.contains("بلوار") || name.contains("بولوار"))
                        roadInfo.name = name;
                    else
                        roadInfo.name = type + " " + name;
                }
                setH1Text(roadInfo.name);
                extras.put("title", roadInfo.name);
                // Names containing the square word get the square icon; the rest use the street
                // type mapped from highway.
                if (!roadInfo.name.contains("میدان")) {
                    setIcon(MapIcons.getIcon(getContext(), RoadTypeHelper.toStreetType(roadInfo.highway)), null, 1.0F);
                } else
                    setIcon(MapIcons.getIcon(getContext(), "square"), null, 1.0F);

                reloadPeekSize();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Caches icons as PNG files under the cache dir's icons folder. On a miss, it decodes the
     * asset of that code, or the marker asset if none exists, and saves the bitmap under the
     * requested code, so the marker fallback is also cached under that code.
     */
    private Drawable loadIcon(String code) throws IOException {
        String path = getActivity().getCacheDir() + "/icons/";
        if (!new File(path + code + ".png").exists()) {
            InputStream png;
            try {
                png = getActivity().getAssets().open("icons/" + code + ".png");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                png = getActivity().getAssets().open("icons/marker.png");
            }
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(png);
            } finally {
                // The asset stream is closed even if decoding throws.
                png.close();
            }
            BitmapUtils2.saveToFile(bitmap, path, code);
            return new BitmapDrawable(getResources(), bitmap);
        } else
            return new BitmapDrawable(getResources(), BitmapFactory.decodeFile(path + code + ".png"));
    }

    /**
     * State 0 recenters on the pin, at the current zoom for a bare point or at zoomLevel for a
     * named place. State 1 centers above the sheet, offset by peekSize minus 56 dp, so a peekSize
     * of 120 gives 64 dp converted to pixels.
     */
    @Override
    public void onSheetStateChanged(int state) {
        super.onSheetStateChanged(state);
        if (!hasTitle) {
            if (state == 0) {
                if (extras.get("pos") != null)
                    ((MainActivity2) getActivity()).getMapView().moveTo((MapPos) extras.get("pos"), ((MainActivity2) getActivity()).getMapView().getZoom(), 0.5f);
            } else if (state == 1) {
                if (extras.get("pos") != null)
                    centerMapAboveSheet((MapPos) extras.get("pos"), DimenUtils.toPixels(getContext(), peekSize - 56), true);
            }
        } else if (state == 0) {
            if (extras.get("pos") != null)
                ((MainActivity2) getActivity()).getMapView().moveTo((MapPos) extras.get("pos"), zoomLevel, 0.5f);
        } else if (state == 1) {
            if (extras.get("pos") != null)
                centerMapAboveSheet((MapPos) extras.get("pos"), DimenUtils.toPixels(getContext(), peekSize - 56), true);
        }
    }

    /**
     * Static with a weak reference, so pending messages do not keep a closed fragment in memory;
     * roadReceived belongs to a single lookup.
     */
    private static class RoadHandler extends Handler {
        private WeakReference<RoadDetailFragment2> fragmentRef;
        boolean roadReceived = false;

        RoadHandler(RoadDetailFragment2 fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            RoadDetailFragment2 fragment = fragmentRef.get();
            // Drops messages once the fragment is gone or a newer lookup has replaced this
            // handler.
            if (fragment != null && fragment.handler == this) {
                fragment.hideLoading();
                // Once road info has arrived, the nearest-point result no longer overrides it
                if (msg.obj instanceof PointCache && !roadReceived)
                    fragment.applyRouteResult((PointCache) msg.obj);
                else if (msg.obj instanceof Road) {
                    // Set before the road is applied so any later PointCache message from this
                    // lookup is ignored.
                    roadReceived = true;
                    fragment.applyRoadInfo((Road) msg.obj);
                }
            }
        }
    }

    /**
     * Runs the local lookup off the main thread and starts the network request; both results go to
     * the handler captured at construction.
     */
    private class RoadDataThread extends Thread {
        MapPos pos;
        RoadHandler target;

        RoadDataThread(MapPos pos) {
            this.pos = pos;
            // Copied now so results still go to this lookup's handler after the field is replaced,
            // where the identity check drops them.
            this.target = handler;
        }

        @Override
        public void run() {
            // Queued asynchronously, so the road message may come before or after the local result
            // below; a failure is only logged, and the local result still hides the loading
            // indicator.
            ServiceFactory.getNeshanService().getNearestRoad(pos.getX(), pos.getY()).enqueue(new Callback<Road>() {
                @Override
                public void onResponse(Call<Road> call, Response<Road> response) {
                    target.obtainMessage(0, response.body()).sendToTarget();
                }

                @Override
                public void onFailure(Call<Road> call, Throwable t) {
                    t.printStackTrace();
                }
            });

            // Runs on this background thread; its message is posted whether or not a point was
            // found.
            PointCache pointCache = RoadTypeHelper.findNearestRoad(getActivity(), pos);
            target.obtainMessage(0, pointCache).sendToTarget();
        }
    }

}
