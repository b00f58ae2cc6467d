/*
 * Shows the details of one map point in a bottom sheet. initContent and sendPeekIndex each start a
 * PoiLoadTask for a point id, and the newest request wins. On a worker thread the task gathers the
 * point, its layer's title and type, its metadata rows and its icon or color into a fresh
 * NavigationState. On the UI thread it then calls openMetroPrices, which turns that state into
 * toolbar actions, numbered menu items, copyable text rows, an info list and a routing header
 * action. onActionSelected dispatches the menu ids, and the sheet-state callbacks recenter the map
 * on the point stored in extras.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.handler.FavoriteHelper;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.MapIcons;
import org.zenvevex.neshan.map.markers.PoiItem;
import org.zenvevex.neshan.model.IdMessage;
import org.zenvevex.neshan.model.common.ExtendedMenuItem;
import org.zenvevex.neshan.model.common.NavigationState;
import org.zenvevex.neshan.model.common.PointInfo;
import org.zenvevex.neshan.model.common.ToolbarItem;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.util.DimenUtils;
import org.zenvevex.neshan.util.FontManager;
import org.zenvevex.neshan.util.StringUtils;
import org.talsario.core.MapPos;

public abstract class PoiBottomSheetFragment extends MapBottomSheetFragment {

    /**
     * Replaced by a new empty object each time a PoiLoadTask is constructed. origin holds the
     * phone number, destination the address, notes the visible info lines, and title and subtitle
     * the icon and color of a private point.
     */
    protected NavigationState poiData;

    protected boolean showIcon;

    /**
     * Id of the most recently requested point; a finishing task whose id differs from this one is
     * ignored.
     */
    private int pointId = 0;

    private LinearLayout detailLayout;
    private int detailLayoutHeight;

    @Override
    protected void initContent() {
        super.initContent();
        // Requires arguments to be set; a missing "point_id" gives 0.
        showIcon = getArguments().getBoolean("showIcon");
        pointId = getArguments().getInt("point_id", 0);
        // THREAD_POOL_EXECUTOR lets several loads run at once and finish in any order, which is
        // why results are matched against pointId.
        new PoiLoadTask(pointId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected boolean openMetroPrices() {
        if (isNotMainActivityHost()) {
            closeSheet();
            return false;
        }
        // A failed load, or a point that is not found, leaves mapLayer null, so the sheet is
        // closed instead of being filled.
        if (poiData == null || poiData.mapLayer == null || poiData.mapLayer.getTitle() == null) {
            closeSheet();
            return false;
        }

        // "pos" is read back by onSheetStateChanged to move the camera.
        extras.put("pos", poiData.mapLayer.getPos());
        extras.put("title", poiData.mapLayer.getTitle());
        extras.put("number", poiData.origin);
        extras.put("poi", poiData.mapLayer);

        // Toolbar order is built here: telegram if that app is installed, share, call only when a
        // phone was found, favourite unless the layer is private, then the optional "action"
        // entry.
        List<ExtendedMenuItem> activeActions = new ArrayList<>();

        if (AppHelper.isPackageInstalled((Context) getActivity(), "org.telegram.messenger")) {
            activeActions.add(actions.get("telegram"));
        }
        activeActions.add(actions.get("share"));
        if (StringUtils.isNotEmpty(poiData.origin)) {
            activeActions.add(actions.get("call"));
        }
        // layer 20000 holds the user's own places
        if (poiData.mapLayer.getLayerId() != PoiItem.PRIVATE_LAYER_ID) {
            activeActions.add(actions.get("fave"));
        }

        // "action" exists only if a cinematicket metadata row created it during loading.
        if (actions.get("action") != null) activeActions.add(actions.get("action"));

        if (AppHelper.isPackageInstalled(getContext(), "org.telegram.messenger") && !poiData.mapLayer.isPrivate()) {
            onContentReset();
        }

        setActions(activeActions);

        // For a favourite point, the button icon becomes the remove icon tinted with the fave
        // color; mutate keeps that tint from spreading to other users of the same drawable.
        if (FavoriteHelper.isFavorite(getActivity(), poiData.mapLayer.getId())) {
            ((Button) extras.get("faveHandler")).setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_list_remove_black_24dp), null, null);
            ((Button) extras.get("faveHandler")).getCompoundDrawables()[1].mutate().setColorFilter(getResources().getColor(R.color.fave), PorterDuff.Mode.SRC_ATOP);
        }

        // Each IdMessage id below matches a case in onActionSelected: 0 favourite, 1 share, 2
        // showPoiOnMap, 3 dial, 4 insert contact, 5 delete private place, 6 Telegram share.
        if (poiData.mapLayer.getLayerId() != PoiItem.PRIVATE_LAYER_ID) {
            items.add(new IdMessage(0, "مورد علاقه"));
        }

        items.add(new IdMessage(1, "اشتراک\u200cگذاری"));

        if (AppHelper.isPackageInstalled(getContext(), "org.telegram.messenger") && !poiData.mapLayer.isPrivate()) {
            items.add(new IdMessage(6, "اشتراک در تلگرام"));
        }

        items.add(new IdMessage(2, "این دوروبر\u200cها"));

        if (StringUtils.isNotEmpty(poiData.origin)) {
            // Tapping the phone row copies the number to the clipboard.
            addTextAction(new ToolbarItem(poiData.origin, R.drawable.ic_call_white_18dp, new Runnable() {
                @Override
                public void run() {
                    AppHelper.copyToClipboard(getActivity(), poiData.origin, "تلفن");
                }
            }), true);

            // Contact and call items appear only when a phone number was loaded.
            items.add(new IdMessage(4, "اضافه کردن به لیست تماس"));
            items.add(new IdMessage(3, "تماس"));
        }

        if (poiData.mapLayer.getLayerId() == PoiItem.PRIVATE_LAYER_ID) {
            items.add(new IdMessage(5, "حذف مکان شخصی"));
        }

        if (StringUtils.isNotEmpty(poiData.destination)) {
            addTextAction(new ToolbarItem(poiData.destination, R.drawable.ic_location_on_white_18dp, new Runnable() {
                @Override
                public void run() {
                    AppHelper.copyToClipboard(getActivity(), poiData.destination, "آدرس");
                }
            }), true);
        }

        // Coordinates are shown with Persian digits, and the same string is rebuilt at tap time
        // and copied.
        addTextAction(new ToolbarItem(StringUtils.toPersianDigits(StringUtils.formatCoordinates(poiData.mapLayer.getPos())), R.drawable.ic_gps_fixed_white_18dp, new Runnable() {
            @Override
            public void run() {
                AppHelper.copyToClipboard(getActivity(), StringUtils.toPersianDigits(StringUtils.formatCoordinates(poiData.mapLayer.getPos())), "موقعیت");
            }
        }), true);

        if (poiData.notes.size() > 0) {
            detailLayout = (LinearLayout) buildInfoView(poiData.notes);
            // Height is 32dp per note; for example, 3 notes give 96dp converted to pixels.
            detailLayoutHeight = DimenUtils.dpToPx(getContext(), 32.0f) * poiData.notes.size();
        }

        showMoreButton();

        // Routing uses the point's position and title as the destination.
        addHeaderAction("مسیریابی", R.drawable.ic_directions_white_18dp, new Runnable() {
            @Override
            public void run() {
                ((MainActivity2) getActivity()).openRouting(null, null, poiData.mapLayer.getPos(), poiData.mapLayer.getTitle(), false, true, true);
            }
        });

        return true;
    }

    @Override
    protected void onActionSelected(int id) {
        super.onActionSelected(id);
        // ids come from the items added in openMetroPrices; any other id falls through the switch
        // and does nothing.
        switch (id) {
            case 0:
                toggleFavorite();
                break;
            case 1:
                sharePoi();
                break;
            case 2:
                showPoiOnMap();
                break;
            case 3:
                dialNumber();
                break;
            case 4:
                insertContact();
                break;
            case 5:
                confirmDeletePoi();
                break;
            case 6:
                shareToTelegram();
                break;
        }
    }

    public PoiItem openMetroTimings() {
        // Returns the point from the current state; it is null until a load has found a point.
        return poiData.mapLayer;
    }

    public void sendPeekIndex(int index) {
        // Old content is cleared first, and pointId is updated before the new task starts, so any
        // task still running for an earlier id is treated as stale.
        resetViews();
        pointId = index;
        new PoiLoadTask(pointId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class PoiLoadTask extends AsyncTask<Void, Void, Void> {

        private int pointId;
        // Each task fills its own state object, which is also the sheet's state while it is the latest.
        private final NavigationState poiData;

        public PoiLoadTask(int pointId) {
            this.pointId = pointId;
            // The constructor runs on the UI thread, so the fragment switches to the empty state
            // at once while an older task keeps writing into its own object.
            this.poiData = PoiBottomSheetFragment.this.poiData = new NavigationState();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected Void doInBackground(Void... v) {
            // When no point is found, every query below is skipped.
            poiData.mapLayer = MapIcons.loadPointById(getContext(), pointId);
            if (poiData.mapLayer != null)
                poiData.point = new PointInfo(poiData.mapLayer);

            try {

                if (poiData.mapLayer != null) {

                    PreparedStatement statement = null;
                    try {
                        Connection connection = ServiceFactory.getConnection(getActivity());
                        // The layer row's title overwrites the point's title, and the layer type
                        // goes into lineName, which is later tested for "online".
                        statement = connection.prepareStatement("SELECT title, type FROM LAYERS WHERE id = ?");
                        statement.setInt(1, poiData.mapLayer.getLayerId());

                        ResultSet rs = statement.executeQuery();

                        if (rs.next()) {
                            poiData.mapLayer.setTitle(rs.getString("title"));
                            poiData.lineName = rs.getString("type");
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } finally {
                        // The same statement variable is reused by the later queries, so each one
                        // is closed in its own finally block.
                        ServiceFactory.closeQuietly(statement);
                    }

                    // When the id display flag is set, the server id becomes the first note.
                    if (MapIcons.showIds) {
                        poiData.notes.add("شناسه: " + poiData.mapLayer.getServerId());
                    }

                    try {

                        Connection connection = ServiceFactory.getConnection(getActivity());
                        // Rows named "title" are excluded; the dictionary join supplies the
                        // display name and the IS_SHOWED flag for each value.
                        statement = connection.prepareStatement("SELECT METADATA_DIC.FIELDNAME, METADATA_DIC.FIELDVIEWNAME, METADATA.VALUE, METADATA_DIC.IS_SHOWED\n" +
                                "FROM METADATA\n" +
                                "JOIN METADATA_DIC ON METADATA_DIC.ID = METADATA.DIC_ID\n" +
                                "JOIN LAYERS ON LAYERS.ID = METADATA_DIC.LAYER_ID\n" +
                                "WHERE METADATA.POINT_ID = ? and METADATA_DIC.FIELDNAME not like 'title'");
                        statement.setInt(1, poiData.mapLayer.getId());

                        ResultSet rs = statement.executeQuery();

                        while (rs.next()) {
                            // Every field is stored in extras under its lowercase name, including
                            // those also routed to origin, destination or an action.
                            poiData.extras.put(rs.getString("FIELDNAME").toLowerCase(), rs.getString("value"));
                            switch (rs.getString("FIELDNAME").toLowerCase()) {
                                case "address":
                                    poiData.destination = rs.getString("value");
                                    break;
                                case "tel":
                                    poiData.origin = rs.getString("value");
                                    break;
                                case "cinematicket":
                                    final String value = rs.getString("value");
                                    // Only the first cinematicket row creates the action. Its
                                    // value is held in a final local so the Runnable can open it
                                    // later as a URI with ACTION_VIEW.
                                    if (isActionMissing("action")) {
                                        actions.put("action", new ExtendedMenuItem(rs.getString("FIELDVIEWNAME"), R.drawable.ic_cinema_ticket_24dp, false, new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
                                                getActivity().startActivity(i);
                                            }
                                        }, 50, "action"));
                                    }
                                    // The ticket action gets order 50 while the call action, if
                                    // already present, is set to order 0.
                                    ExtendedMenuItem action = actions.get("call");
                                    if (action != null) {
                                        action.order = 0;
                                    }

                                    break;
                                default:
                                    // Only rows flagged IS_SHOWED with a value that is neither
                                    // null nor the text "null" become notes. Latin and Arabic
                                    // commas are stripped, so "1,200" shows as "1200".
                                    if (rs.getBoolean("IS_SHOWED") && rs.getString("value") != null && !rs.getString("value").equalsIgnoreCase("null")) {
                                        poiData.notes.add(rs.getString("fieldviewname") + ": " + rs.getString("value").replace(",", "").replace("،", ""));
                                    }
                            }
                        }

                    } catch (SQLException e) {
                        e.printStackTrace();
                    } finally {
                        ServiceFactory.closeQuietly(statement);
                    }

                    // For private points, the icontype and iconcolor metadata fields are read into
                    // title and subtitle; if several rows match, the last one wins.
                    if (poiData.mapLayer.getLayerId() == PoiItem.PRIVATE_LAYER_ID) {

                        try {

                            Connection connection = ServiceFactory.getConnection(getActivity());
                            statement = connection.prepareStatement("SELECT \n" +
                                    "icon.point_icon,\n" +
                                    "color.point_icon_color\n" +
                                    "from points\n" +
                                    "left join \n" +
                                    "(select point_id,\n" +
                                    "value as point_icon\n" +
                                    "from metadata join metadata_dic \n" +
                                    "on(metadata.dic_id=metadata_dic.id and metadata_dic.fieldName='icontype')) as icon\n" +
                                    "on(icon.point_id=points.id)\n" +
                                    "left join\n" +
                                    "(select point_id,\n" +
                                    "value as point_icon_color\n" +
                                    "from metadata join metadata_dic \n" +
                                    "on(metadata.dic_id=metadata_dic.id and metadata_dic.fieldName='iconcolor')) as color\n" +
                                    "on(color.point_id=points.id)\n" +
                                    "WHERE points.id=?");

                            statement.setInt(1, poiData.mapLayer.getId());

                            ResultSet rs = statement.executeQuery();

                            while (rs.next()) {
                                try {
                                    poiData.title = rs.getString("point_icon");
                                    poiData.subtitle = rs.getString("point_icon_color");
                                } catch (Exception ignored) {
                                    ignored.printStackTrace();
                                }
                            }

                            statement.close();

                        } catch (SQLException e) {
                            e.printStackTrace();
                        } finally {
                            ServiceFactory.closeQuietly(statement);
                        }

                    } else if ("online".equals(poiData.lineName)) {
                        // Online layers default to gray. The cached JSON under the prefs key
                        // "online_layer_" plus the layer id, for example "online_layer_7", can
                        // override this with the color of the entry whose point_id matches the
                        // server id.
                        poiData.subtitle = "#999999";
                        String data = getActivity().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getString("online_layer_" + poiData.mapLayer.getLayerId(), null);
                        if (StringUtils.isNotEmpty(data)) {
                            try {
                                JSONObject json = new JSONObject(data);
                                JSONArray jArr = json.getJSONArray("data");
                                for (int i = 0; i < jArr.length(); i++) {
                                    JSONObject point = jArr.getJSONObject(i);
                                    if (poiData.mapLayer.getServerId() == point.getInt("point_id")) {
                                        poiData.subtitle = point.getString("color");
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // This outer catch keeps any other failure inside the task, so onPostExecute still
                // runs and the sheet either fills or closes.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void o) {
            super.onPostExecute(o);
            // Runs on the UI thread, which allows the view work in openMetroPrices.
            onLoadFinished(o);
        }

        protected void onLoadFinished(Void o) {
            // only the most recently requested point is shown
            if (pointId == PoiBottomSheetFragment.this.pointId) {
                hideLoading();
                openMetroPrices();
                // The host's pending-detail flag is cleared only for the current request; stale
                // tasks leave the loading indicator showing as well.
                if (getActivity() != null) {
                    ((MainActivity2) getActivity()).detailRequestPending = false;
                }
            }
        }

    }

    /**
     * Each text becomes an inflated row with an info icon. Web URLs are wrapped in anchor tags and
     * rendered through Html.fromHtml, and with LinkMovementMethod the links respond to taps.
     */
    protected View buildInfoView(List<String> texts) {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < texts.size(); i++) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.row_bottom_sheet_detail_info, null, false);
            TextView descriptionTv = (TextView) view.findViewById(R.id.description_text_view);
            ImageView iconIv = (ImageView) view.findViewById(R.id.icon_image_view);
            String text = texts.get(i);
            Matcher urlMatcher = Patterns.WEB_URL.matcher(text);
            StringBuffer linked = new StringBuffer();
            while (urlMatcher.find()) {
                String url = urlMatcher.group();
                // quoteReplacement stops '$' or '\' inside a URL from being read as group
                // references by appendReplacement.
                urlMatcher.appendReplacement(linked, Matcher.quoteReplacement("<a href='" + url + "'>" + url + "</a>"));
            }
            urlMatcher.appendTail(linked);
            text = linked.toString();
            descriptionTv.setClickable(true);
            descriptionTv.setMovementMethod(LinkMovementMethod.getInstance());
            descriptionTv.setText(Html.fromHtml(text));
            descriptionTv.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
            iconIv.setImageResource(R.drawable.ic_info_outline_white_24dp);
            linearLayout.addView(view);
        }
        // The container is added with height 0, so it stays collapsed until onSheetSlide sets it
        // to WRAP_CONTENT.
        addCustomViewWithParams(linearLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0));
        return linearLayout;
    }

    @Override
    public void onSheetSlide(int position, int index) {
        super.onSheetSlide(position, index);

        // At slide position 2, a non-empty info list grows to its full content height.
        if (position == 2 && detailLayout != null && detailLayout.getChildCount() > 0) {
            detailLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            detailLayout.requestLayout();
        }
    }

    @Override
    public void onSheetStateChanged(int newState) {
        super.onSheetStateChanged(newState);
        // State 0 centers the camera on the point at the current zoom. State 1 centers it above
        // the sheet with dy equal to peekSize minus 56 dp and a zoom of at least 16. For example,
        // a peekSize of 200 gives 144dp, which puts the point 72dp above center.
        if (newState == 0) {
            if (extras.get("pos") != null)
                ((MainActivity2) getActivity()).getMapView().moveCamera((MapPos) extras.get("pos"), ((MainActivity2) getActivity()).getMapView().getZoom(), 0.5f);
        } else if (newState == 1) {
            if (extras.get("pos") != null)
                centerMapAboveSheet((MapPos) extras.get("pos"), DimenUtils.dpToPx(getContext(), peekSize - 56), true);
        }
    }
}
