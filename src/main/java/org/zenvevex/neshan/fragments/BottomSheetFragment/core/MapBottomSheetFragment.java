/*
 * Abstract base for a map place-detail bottom sheet hosted by MainActivity2: it inflates one fixed
 * layout, fills a header (icon, up to three text rows, rating, tags) and a scrolling body of rows,
 * and reports to the host how tall the peeking sheet must be. onCreateView binds the views, resets
 * them, applies fonts and tint, runs the subclass's loadContent, then wires the clicks. Each body
 * row and the action row adds a fixed amount to the static peekSize, which reloadPeekSize sends to
 * the host. Requests to the host (close, peek index, menu, more actions) travel as Intents with
 * string actions through MainActivity2.handleIntent. Sheet callbacks switch the header between a
 * tall light look and a compact theme-colored look, blending between stored color-resource pairs
 * as the slide offset moves.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment.core;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Camera;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.bottomSheet.MetroStationPriceActivity;
import org.zenvevex.neshan.activities.bottomSheet.MetroStationTimingActivity;
import org.zenvevex.neshan.adapter.PopupAdapter;
import org.zenvevex.neshan.data.dao.PointDao;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.data.sender.JobManager;
import org.zenvevex.neshan.handler.FavoriteHelper;
import org.zenvevex.neshan.handler.IntentLauncher;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.markers.PoiItem;
import org.zenvevex.neshan.model.IdMessage;
import org.zenvevex.neshan.model.common.BannerItem;
import org.zenvevex.neshan.model.common.DrawerItem;
import org.zenvevex.neshan.model.common.ExtendedMenuItem;
import org.zenvevex.neshan.model.common.TagItem;
import org.zenvevex.neshan.model.common.ToolbarItem;
import org.zenvevex.neshan.util.DimenUtils;
import org.zenvevex.neshan.util.FontManager;
import org.zenvevex.neshan.util.ShareHelper;
import org.zenvevex.neshan.util.ViewAnimator;
import org.zenvevex.neshan.widget.InteractiveScrollView;
import org.talsario.core.MapPos;

public abstract class MapBottomSheetFragment extends BaseBottomSheetFragment {
    /**
     * Base peek height before any content adds to it. resetViews and bindViews return peekSize to
     * it, addHeaderAction compares against it, and onSheetSlide tests equality with it to tell
     * whether any content has grown the sheet.
     */
    public static int defaultPeek = 114;
    /**
     * Static, so one value is shared by every instance of every subclass. It only grows through
     * addPeek until the next bindViews or resetViews, and reloadPeekSize sends its current value
     * to the host.
     */
    public static int peekSize;
    /**
     * Peek heights (dp) the sheet requests: the first shows the header alone; the second stands
     * until reloadPeekSize hands the sheet peekSize.
     */
    public static final float FIRST_PEEK_HEIGHT = defaultPeek;
    public static final float SECOND_PEEK_HEIGHT = 300;
    /**
     * Action definitions keyed by tag. initActionMap fills a key only when it is absent, so an
     * override of initActionMap that puts its own entry before calling super keeps that entry.
     */
    protected Map<String, ExtendedMenuItem> actions;
    /**
     * Rows shown by the overflow popup in showMenu; subclasses fill it and resetViews empties it.
     * When it is empty, the popup opens with no rows.
     */
    protected List<IdMessage> items;
    /**
     * Per-place values read by the action helpers through unchecked casts: "poi", "pos", "title",
     * "number", "priceList" and "timeList". This class itself stores "faveHandler" and
     * "reviewHandler". A value of the wrong type fails with ClassCastException at the moment it is
     * read, and resetViews clears the whole map.
     */
    public Map<String, Object> extras;
    private RelativeLayout mainLayout;
    private RelativeLayout headerLayout;
    private ImageButton actionButton;
    private ImageButton telegramButton;
    private ImageButton moreButton;
    private ImageButton backButton;
    private ImageView iconView;
    private ProgressBar loadProgress;
    private LinearLayout h1Layout;
    private LinearLayout h2Layout;
    private LinearLayout h3Layout;
    private LinearLayout rateLayout;
    private LinearLayout tagLayout;
    private RelativeLayout actionContainer;
    private RelativeLayout actionContainerBack;
    private TextView titleText;
    private TextView h1Text;
    private TextView subH1Text;
    private TextView h2Text;
    private TextView subH2Text;
    private TextView h3Text;
    private TextView subH3Text;
    private RatingBar rateBar;
    private TextView rateText;
    private Button leftButton;
    private Button centerButton;
    private Button rightButton;
    private InteractiveScrollView scrollView;
    private LinearLayout baseLayout;
    private LinearLayout actionLayout;
    private View shadowView;
    /**
     * Becomes true the first time applyExpandedColors runs. After that, onSheetSlide keeps
     * blending in state 1 even at offsets of 100 or more, and its state 2 branch starts acting.
     */
    private boolean expanded = false;
    /**
     * Makes sure the action row's extra peek (68 plus a 17 separator) is added only once per load,
     * since setActions and showTitleAndButtons both test and set it.
     */
    private boolean actionsShown = false;
    private boolean telegramShown = false;
    /**
     * Set only by the in-header branch of addHeaderAction. It gates every show, hide, scale and
     * tint of actionButton in the sheet callbacks, so a hidden button is never brought back by a
     * slide.
     */
    private boolean headerButtonShown = false;

    /**
     * Each header text has a pair of color resource ids. The plain one is used on the light header
     * (state 0), the Alt one on the theme-colored header, and the two are blended while the sheet
     * slides. The setters store pairs, and resetViews restores text/white (deep_gray/gray for the
     * rating).
     */
    private int h1Color;
    private int h1ColorAlt;
    private int h2Color;
    private int h2ColorAlt;
    private int h3Color;
    private int h3ColorAlt;
    private int subH1Color;
    private int subH1ColorAlt;
    private int subH2Color;
    private int subH2ColorAlt;
    private int subH3Color;
    private int subH3ColorAlt;
    private int rateColor;
    private int rateColorAlt;
    /**
     * Color resource ids for the icon tint. 0 means no tint, because every use checks that both
     * are greater than 0; setTintedIcon is the only place in this class that stores them.
     */
    private int iconTint;
    private int iconTintAlt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_map_detail, container, false);
        bindViews(v);
        resetViews();
        applyHeaderTheme(v);
        initContent();
        setClickListeners();
        if(getActivity() != null && (getActivity() instanceof MainActivity2))
            ((MainActivity2) getActivity()).detailRequestPending = false;
        return v;
    }

    /**
     * Asks the host to close the sheet. When the host is not MainActivity2 nothing happens.
     */
    protected void closeSheet() {
        if(getActivity() != null && (getActivity() instanceof MainActivity2))
            ((MainActivity2) getActivity()).handleIntent(new Intent("CLOSE_BOTTOM_SHEET"));
    }

    /**
     * Wires the overflow popup, the back button that sends peek index 1, and the header tap that
     * sends HEADER_CLICK_HANDLER to the host. The header cast is unchecked, so it needs a
     * MainActivity2 host.
     */
    protected void setClickListeners() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(moreButton);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPeekIndex(1);
            }
        });
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity2) getActivity()).handleIntent(new Intent("HEADER_CLICK_HANDLER"));
            }
        });
    }

    /**
     * Sends SET_PEEK_ACTIVE_INDEX with the given index; resetViews sends 0 and the back button
     * sends 1. It casts getActivity() without checking, so the fragment must be attached to a
     * MainActivity2.
     */
    private void sendPeekIndex(int index) {
        Intent i1 = new Intent("SET_PEEK_ACTIVE_INDEX");
        i1.putExtra("index", index);
        ((MainActivity2) getActivity()).handleIntent(i1);
    }

    /**
     * Builds a new modal ListPopupWindow on each call. It is anchored to the given view, 224dp
     * wide, and filled with the current items, and a row click passes that row's id to
     * onActionSelected before dismissing.
     */
    public void showMenu(View anchor) {
        final ListPopupWindow popup = new ListPopupWindow(getContext());
        PopupAdapter adapter = new PopupAdapter(getContext());
        adapter.addAll(items);
        popup.setAdapter(adapter);
        popup.setAnchorView(anchor);
        popup.setWidth(DimenUtils.dpToPx(getContext(), 224));
        popup.setModal(true);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The id is the long row id that PopupAdapter reports, narrowed to int, so ids
                // beyond the int range would wrap.
                onActionSelected((int) l);
                popup.dismiss();
            }
        });
        popup.show();
    }

    /**
     * Empty hook that receives the id of the chosen popup row; subclasses override it to react.
     */
    protected void onActionSelected(int i) {

    }

    /**
     * Does nothing when getActivity() is null or isAdded() is false, so the size is not sent to the host and
     * unlockMap is not called.
     */
    protected void reloadPeekSize() {
        if (getActivity() != null && isAdded()) {
            // Example: with the default 114, a load that calls setActions once (68 plus a 17
            // separator) and adds one text row with peek (32) sends 231 here.
            Intent i1 = new Intent("RELOAD_SECOND_SIZE");
            i1.putExtra("peek", peekSize);
            ((MainActivity2) getActivity()).handleIntent(i1);
            unlockMap();
        }
    }

    protected void onContentReset() {

    }

    /**
     * Fills the sheet; subclasses that load their content override it.
     */
    protected void loadContent() {
    }

    /**
     * Indirection point between onCreateView and loadContent, so subclasses can wrap the load.
     */
    protected void initContent() {
        loadContent();
    }

    /**
     * Applies the app font to every view in the inflated tree. It then tints the header action
     * button's background, and mutate() gives that background its own state, so the tint does not
     * spread to other users of the same drawable.
     */
    protected void applyHeaderTheme(View view) {
        FontManager.applyFontToViews(getActivity(), (ViewGroup) view);
        //noinspection deprecation
        actionButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Looks up every view by id and sets peekSize and all color pairs to their defaults. It then
     * creates fresh actions, items and extras and fills the action map. This must run before
     * resetViews, which clears items and extras.
     */
    protected void bindViews(View view) {
        mainLayout = (RelativeLayout) view.findViewById(R.id.rlMain);
        headerLayout = (RelativeLayout) view.findViewById(R.id.rlHeader);
        actionButton = (ImageButton) view.findViewById(R.id.ibAction);
        telegramButton = (ImageButton) view.findViewById(R.id.ibTelegram);
        moreButton = (ImageButton) view.findViewById(R.id.ibMore);
        backButton = (ImageButton) view.findViewById(R.id.ibBack);
        iconView = (ImageView) view.findViewById(R.id.ivIcon);
        loadProgress = (ProgressBar) view.findViewById(R.id.pbLoad);
        h1Layout = (LinearLayout) view.findViewById(R.id.llH1);
        h1Text = (TextView) view.findViewById(R.id.tvH1);
        subH1Text = (TextView) view.findViewById(R.id.tvSH1);
        h2Layout = (LinearLayout) view.findViewById(R.id.llH2);
        h2Text = (TextView) view.findViewById(R.id.tvH2);
        subH2Text = (TextView) view.findViewById(R.id.tvSH2);
        h3Layout = (LinearLayout) view.findViewById(R.id.llH3);
        h3Text = (TextView) view.findViewById(R.id.tvH3);
        subH3Text = (TextView) view.findViewById(R.id.tvSH3);
        rateLayout = (LinearLayout) view.findViewById(R.id.llRate);
        rateText = (TextView) view.findViewById(R.id.tvRate);
        rateBar = (RatingBar) view.findViewById(R.id.rtbRate);
        scrollView = (InteractiveScrollView) view.findViewById(R.id.isvMain);
        baseLayout = (LinearLayout) view.findViewById(R.id.llBase);
        shadowView = view.findViewById(R.id.vShadow);
        tagLayout = (LinearLayout) view.findViewById(R.id.llTag);
        actionContainer = (RelativeLayout) view.findViewById(R.id.rlAction);
        actionContainerBack = (RelativeLayout) view.findViewById(R.id.rlActionBack);
        titleText = (TextView) view.findViewById(R.id.tvTitle);
        leftButton = (Button) view.findViewById(R.id.btnLeft);
        centerButton = (Button) view.findViewById(R.id.btnCenter);
        rightButton = (Button) view.findViewById(R.id.btnRight);
        actionLayout = (LinearLayout) view.findViewById(R.id.llAction);
        peekSize = defaultPeek;
        h1Color = R.color.text;
        h1ColorAlt = R.color.white;
        subH1Color = R.color.text;
        subH1ColorAlt = R.color.white;
        h2Color = R.color.text;
        h2ColorAlt = R.color.white;
        subH2Color = R.color.text;
        subH2ColorAlt = R.color.white;
        h3Color = R.color.text;
        h3ColorAlt = R.color.white;
        subH3Color = R.color.text;
        subH3ColorAlt = R.color.white;
        rateColor = R.color.deep_gray;
        rateColorAlt = R.color.gray;
        iconTint = 0;
        iconTintAlt = 0;
        actions = new HashMap<>();
        items = new ArrayList<>();
        extras = new HashMap<>();
        // Runs only after actions exists, since initActionMap reads and writes it.
        initActionMap();
    }

    /**
     * Returns the sheet to a loading state: the spinner is shown, every header row is hidden,
     * dynamic rows, tags and actions are removed, and flags, peekSize and colors are reset. It
     * then tells the host to go to peek index 0 and hide its menu, which requires a MainActivity2
     * host.
     */
    protected void resetViews() {
        loadProgress.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.GONE);
        h1Layout.setVisibility(View.GONE);
        h1Text.setVisibility(View.GONE);
        subH1Text.setVisibility(View.GONE);
        h2Layout.setVisibility(View.GONE);
        h2Text.setVisibility(View.GONE);
        subH2Text.setVisibility(View.GONE);
        h3Layout.setVisibility(View.GONE);
        h3Text.setVisibility(View.GONE);
        subH3Text.setVisibility(View.GONE);
        rateLayout.setVisibility(View.GONE);
        rateText.setVisibility(View.GONE);
        rateBar.setVisibility(View.GONE);
        actionContainer.setVisibility(View.GONE);
        actionContainerBack.setVisibility(View.GONE);
        actionButton.setVisibility(View.INVISIBLE);
        telegramButton.setVisibility(View.INVISIBLE);
        moreButton.setVisibility(View.INVISIBLE);
        // The dynamic containers are emptied here so that a second load does not stack its rows on
        // top of the first.
        actionLayout.removeAllViews();
        baseLayout.removeAllViews();
        tagLayout.removeAllViews();
        iconView.setAlpha(1);
        items.clear();
        extras.clear();

        // telegramShown is not reset here.
        headerButtonShown = false;
        // Clearing these lets the next setActions add its peek again and lets the slide logic
        // start fresh from the collapsed look.
        expanded = false;
        actionsShown = false;
        peekSize = defaultPeek;

        h1Color = R.color.text;
        h1ColorAlt = R.color.white;
        subH1Color = R.color.text;
        subH1ColorAlt = R.color.white;
        h2Color = R.color.text;
        h2ColorAlt = R.color.white;
        subH2Color = R.color.text;
        subH2ColorAlt = R.color.white;
        h3Color = R.color.text;
        h3ColorAlt = R.color.white;
        subH3Color = R.color.text;
        subH3ColorAlt = R.color.white;
        rateColor = R.color.deep_gray;
        rateColorAlt = R.color.gray;
        iconTint = 0;
        iconTintAlt = 0;

        // These two host calls run after all local state is reset, so the host sees the base peek
        // height.
        sendPeekIndex(0);
        ((MainActivity2) getActivity()).handleIntent(new Intent("HIDE_MENU"));
    }

    /**
     * Shows a Yes/No confirmation only when extras holds a "poi" that is either on the private
     * layer or owned by the current profile's player id. In every other case it returns without
     * showing anything.
     */
    protected void confirmDeletePoi() {
        UserProfile profile = UserProfile.getInstance(getContext());
        final PoiItem poi = (PoiItem) extras.get("poi");
        if (poi == null)
            return;

        //noinspection ConstantConditions
        if (poi.getLayerId() == PoiItem.PRIVATE_LAYER_ID || poi.getOwnerId() == profile.getPlayerId()) {
            // The dialog font is loaded from the asset path kept in the font_path string and
            // applied to both buttons after the dialog is shown.
            final Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
                    getResources().getString(R.string.font_path));
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.areYouSure));
            builder.setTitle(getResources().getString(R.string.delete));
            builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // First a delete job for the point's id is queued, then the local row is
                        // deleted, then the dialog closes. Any exception is caught and printed,
                        // and steps that already ran are not undone.
                        JobManager.getInstance(getActivity()).deletePointJob(poi.getId());
                        PointDao pointDao = new PointDao(getActivity());
                        pointDao.deletePoint(poi.getId());
                        dialog.cancel();
                        // The category refresh and close run only when getActivity() is non-null and isAdded() is
                        // true. The point is deleted either way.
                        if (getActivity() != null && isAdded()) {
                            ((MainActivity2) getActivity()).getRightDrawerFragment().refreshCategory(PoiItem.PRIVATE_LAYER_ID);
                            closeSheet();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // getButton returns the buttons only after show(). -1 and -2 are AlertDialog's
            // positive and negative button constants.
            AlertDialog dialog = builder.show();
            dialog.getButton(-1).setTypeface(tf);
            dialog.getButton(-2).setTypeface(tf);
        }
    }

    /**
     * Opens the system contact editor, filled in with extras "title" as the name and "number" as
     * the phone.
     */
    protected void insertContact() {
        Intent i1 = new Intent(Intent.ACTION_INSERT);
        i1.setType(ContactsContract.Contacts.CONTENT_TYPE);
        i1.putExtra(ContactsContract.Intents.Insert.NAME, (String) extras.get("title"));
        i1.putExtra(ContactsContract.Intents.Insert.PHONE, (String) extras.get("number"));
        startActivity(i1);
    }

    /**
     * ACTION_DIAL opens the dialer with the "number" extra filled in and does not place the call.
     * Exceptions from starting the activity are caught and printed.
     */
    protected void dialNumber() {
        try {
            Intent i1 = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + extras.get("number")));
            startActivity(i1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both this method and the zoomed one pass the "pos" extra to the host; they differ only in
     * the last boolean.
     */
    public void showPoiOnMap() {
        ((MainActivity2) getActivity()).openNearbyAt((MapPos) extras.get("pos"), true, false);
    }

    public void showPoiOnMapZoomed() {
        ((MainActivity2) getActivity()).openNearbyAt((MapPos) extras.get("pos"), true, true);
    }

    /**
     * Hands the host the "pos" extra and the title as currently shown in the first header row.
     */
    public void shareLocation() {
        ((MainActivity2) getActivity()).openRouting(null, null, (MapPos) extras.get("pos"), getH1Text(), false, true, true);
    }

    /**
     * Works only after addActionButton has stored the "fave" button under "faveHandler".
     * FavoriteHelper gets that button together with the "poi" extra.
     */
    protected void toggleFavorite() {
        if (extras.get("faveHandler") != null) {
            FavoriteHelper.toggleFavorite(getActivity(),
                    (PoiItem) extras.get("poi"), (Button) extras.get("faveHandler"));
        }
    }

    /**
     * Shares "pos", "poi" and "title". The last argument is true exactly when no "poi" is stored,
     * which tells the helper that only a position is being shared.
     */
    public void sharePoi() {
        if (isMainActivityHost()) {
            ShareHelper.share(getActivity(), (MapPos) (extras.get("pos")),
                    (PoiItem) (extras.get("poi")), (String) (extras.get("title")),
                    extras.get("poi") == null);
        }
    }

    /**
     * Same inputs and null rule as sharePoi, sent to the Telegram share helper instead.
     */
    protected void shareToTelegram() {
        if (isMainActivityHost()) {
            ShareHelper.shareToTelegram(getActivity(), (MapPos) (extras.get("pos")),
                    (PoiItem) (extras.get("poi")), (String) (extras.get("title")),
                    extras.get("poi") == null);
        }
    }

    /**
     * Opens the add-point screen for the "pos" extra on the private layer, passing the map's
     * current zoom, rotation and focus coordinates. If "pos" is missing, pos.getX() throws.
     */
    protected void addToPersonalPlaces() {
        MapView mapView = ((MainActivity2) getActivity()).getMapView();
        MapPos pos = ((MapPos) extras.get("pos"));
        IntentLauncher.openAddPoint(getContext(), 9, pos.getX(), pos.getY(), -1,
                PoiItem.PRIVATE_LAYER_ID, mapView.getZoom(),
                mapView.getMapRotation(),
                mapView.getFocusPos().getX(),
                mapView.getFocusPos().getY());
    }

    public InteractiveScrollView getScrollView() {
        return scrollView;
    }

    /**
     * Tells the host to show its menu and reveals the overflow button; resetViews undoes both.
     */
    protected void showMoreButton() {
        ((MainActivity2) getActivity()).handleIntent(new Intent("SHOW_MENU"));
        moreButton.setVisibility(View.VISIBLE);
    }

    /**
     * Adds a small rounded label: 10sp white text, 6dp side padding and 2dp top and bottom
     * padding, 2dp margins, with the background mutated before it is tinted with item.colorRes.
     * The tag row becomes visible on the first tag, and resetViews removes all tags.
     */
    protected void addTag(TagItem item) {
        TextView textView = new TextView(getContext());
        textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_rounded));
        @SuppressWarnings("SuspiciousNameCombination")
        int dp6 = DimenUtils.dpToPx(getContext(), 6);
        int dp2 = DimenUtils.dpToPx(getContext(), 2);
        textView.setPadding(dp6, dp2, dp6, dp2);
        textView.setTextColor(getResources().getColor(R.color.white));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        textView.setText(item.title);
        textView.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
        //noinspection deprecation
        textView.getBackground().mutate().setColorFilter(getResources().getColor(item.colorRes), PorterDuff.Mode.SRC_ATOP);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp2, 0, dp2, 0);
        tagLayout.addView(textView, params);
        tagLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the first row's text and color and stores the pair (clr1 for the light header, clrLight
     * for the theme header), so that later sheet state changes recolor it. A null text returns
     * early and leaves the row as it was.
     */
    protected void setH1(String text, int clr1, int clrLight) {
        if(text == null)
            return;

        h1Text.setText(text);
        //noinspection deprecation
        h1Text.setTextColor(getResources().getColor(clr1));
        h1Text.setVisibility(View.VISIBLE);

        h1Color = clr1;
        h1ColorAlt = clrLight;

        h1Layout.setVisibility(View.VISIBLE);
    }

    /**
     * Text only: the row keeps whatever color pair is stored, which is text/white after a reset.
     */
    protected void setH1Text(String string) {
        if(string == null)
            return;

        h1Text.setText(string);
        h1Text.setVisibility(View.VISIBLE);

        h1Layout.setVisibility(View.VISIBLE);
    }

    /**
     * Same as setH1 for the second row.
     */
    protected void setH2(String text, int clr1, int clrLight) {
        if(text == null)
            return;

        h2Text.setText(text);
        //noinspection deprecation
        h2Text.setTextColor(getResources().getColor(clr1));
        h2Text.setVisibility(View.VISIBLE);

        h2Color = clr1;
        h2ColorAlt = clrLight;

        h2Layout.setVisibility(View.VISIBLE);
    }

    /**
     * Text only, like setH1Text, for the second row.
     */
    protected void setH2Text(String text) {
        if(text == null)
            return;

        h2Text.setText(text);
        h2Text.setVisibility(View.VISIBLE);

        h2Layout.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the second row's subtitle and shows the second row's container, which also holds
     * h2Text.
     */
    protected void setSubH2(String text, int clr1, int clrLight) {
        if(text == null)
            return;

        subH2Text.setText(text);
        //noinspection deprecation
        subH2Text.setTextColor(getResources().getColor(clr1));
        subH2Text.setVisibility(View.VISIBLE);

        subH2Color = clr1;
        subH2ColorAlt = clrLight;

        h2Layout.setVisibility(View.VISIBLE);
    }

    /**
     * Same as setH1 for the third row.
     */
    protected void setH3(String text, int clr1, int clrLight) {
        if(text == null)
            return;

        h3Text.setText(text);
        //noinspection deprecation
        h3Text.setTextColor(getResources().getColor(clr1));
        h3Text.setVisibility(View.VISIBLE);

        h3Color = clr1;
        h3ColorAlt = clrLight;

        h3Layout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns what the first row currently shows, which is empty after a reset until a setter
     * runs.
     */
    protected String getH1Text() {
        return h1Text.getText().toString();
    }

    /**
     * Hides the icon with INVISIBLE instead of GONE, so the header keeps its layout while the
     * spinner shows.
     */
    protected void showLoading() {
        iconView.setVisibility(View.INVISIBLE);
        loadProgress.setVisibility(View.VISIBLE);
    }

    protected void hideLoading() {
        loadProgress.setVisibility(View.GONE);
        iconView.setVisibility(View.VISIBLE);
    }

    /**
     * tintClr goes through Color.parseColor, so it must be a form that method accepts, such as
     * "#RRGGBB", or it throws IllegalArgumentException. transparency becomes the view alpha. This
     * tint is not stored in iconTint, so later sheet state changes do not repaint it.
     */
    protected void setIcon(Drawable drawable, String tintClr, float transparency) {
        if(drawable == null)
            return;

        iconView.setVisibility(View.VISIBLE);
        iconView.setImageDrawable(drawable);
        if(tintClr != null)
            //noinspection deprecation
            iconView.getDrawable().mutate().setColorFilter(Color.parseColor(tintClr), PorterDuff.Mode.SRC_ATOP);
        iconView.setAlpha(transparency);
    }

    /**
     * Tints only when both resource ids are greater than 0 and stores them, so the light header
     * uses iconTint, the theme header uses iconTintAlt, and a slide blends the two. With either id
     * at 0 the icon is shown untinted.
     */
    protected void setTintedIcon(Drawable drawable, @ColorRes int iconTint, @ColorRes int iconTintAlt) {
        if(drawable == null)
            return;

        iconView.setVisibility(View.VISIBLE);
        iconView.setImageDrawable(drawable);
        if(iconTint > 0 && iconTintAlt > 0) {
            this.iconTint = iconTint;
            this.iconTintAlt = iconTintAlt;

            //noinspection deprecation
            iconView.getDrawable().mutate().setColorFilter(getResources().getColor(iconTint), PorterDuff.Mode.SRC_ATOP);
        }
    }

    protected ImageView getIconView() {
        return iconView;
    }

    /**
     * Puts an action either in the header or in the host's list, depending on whether content has
     * grown the peek. Example: with peekSize still at 114 the button appears in the header, but
     * after setActions has added 68 and 17 (199 > 114) the host receives MORE_ACTION with the
     * title, icon and callback instead. For the header button, call this before adding peek.
     */
    protected void addHeaderAction(String text, @DrawableRes int icon, final Runnable action) {
        if(isMainActivityHost()) {
            if(defaultPeek < peekSize) {
                Intent i1 = new Intent("MORE_ACTION");
                i1.putExtra("title", text);
                i1.putExtra("resId", icon);
                ((MainActivity2)getActivity()).dispatchIntentWithCallback(i1, action);
            } else {
                headerButtonShown = true;
                actionButton.setVisibility(View.VISIBLE);
                new ViewAnimator(getContext(), actionButton, R.anim.fade_in, 200, 0);
                actionButton.setImageResource(icon);
                //noinspection deprecation
                actionButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                // The action is posted to a Handler on the current looper, so it runs after the
                // click has returned and not inside it.
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(action != null)
                            new Handler().post(action);
                    }
                });
            }
        }
    }

    /**
     * Does nothing for an empty list. Otherwise it sorts the list in place, highest order first,
     * shows the front face of the action container, and rebuilds the row.
     */
    protected void setActions(List<ExtendedMenuItem> actionItems) {
        if(actionItems.size() > 0) {
            Collections.sort(actionItems, new Comparator<ExtendedMenuItem>() {
                @Override
                public int compare(ExtendedMenuItem o1, ExtendedMenuItem o2) {
                    return (o1.order > o2.order ? -1 : 1);
                }
            });

            actionContainerBack.setVisibility(View.GONE);
            actionContainer.setVisibility(View.VISIBLE);
            actionLayout.setVisibility(View.VISIBLE);
            actionLayout.removeAllViews();

            // addActionButton inserts each button at index 0 and stops at three. From call(40),
            // near(30), personal(27), share(10), only the first three are added, and the children
            // end up as personal, near, call.
            for(ExtendedMenuItem item : actionItems)
                addActionButton(item);

            if(!actionsShown) {
                actionsShown = true;

                // The first time in each load the row adds 68 to the peek, and its separator adds
                // 17 more.
                addPeek(68);
                addSeparator(true);
            }
        }
    }

    /**
     * Inflates one equal-width button with its icon on top. A checked item has that icon tinted
     * with the theme color, and the click action is posted to a Handler. Once the row already has
     * three children, further calls are ignored.
     */
    protected void addActionButton(final ExtendedMenuItem item) {
        if(actionLayout.getChildCount() < 3) {
            @SuppressLint("InflateParams") ViewGroup llv = (ViewGroup) LayoutInflater
                    .from(getContext()).inflate(R.layout.layout_frequent_action, null);
            Button btnAction = (Button) llv.findViewById(R.id.btn);
            btnAction.setText(item.title);
            //noinspection deprecation
            btnAction.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(item.icon),
                    null, null);
            if(item.checked) {
                //noinspection deprecation
                btnAction.getCompoundDrawables()[1].mutate()
                        .setColorFilter(getResources().getColor(R.color.theme_color),
                                PorterDuff.Mode.SRC_ATOP);
            }
            btnAction.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(item.action != null)
                        new Handler().post(item.action);
                }
            });
            // Stores the favorite button so toggleFavorite can hand it to FavoriteHelper; without
            // a "fave" button, toggleFavorite does nothing.
            if ("fave".equals(item.tag))
                extras.put("faveHandler", btnAction);

            // Width 0 with weight 1 and height -1 (MATCH_PARENT) gives each button an equal share
            // of the row at full height.
            actionLayout.addView(llv, 0, new LinearLayout.LayoutParams(0,
                    -1, 1F));
        }
    }

    /**
     * Fills in the default actions. Each key equals its tag, and the order values are call 40,
     * metro_timing 40, near 30, metro_price 30, personal 27, fave 27, share 10, telegram 5. Each
     * action posts back to a helper of this class that reads extras when it runs.
     */
    protected void initActionMap() {
        if (isActionMissing("call")) {
            actions.put("call",
                    new ExtendedMenuItem("تماس", R.drawable.ic_call_white_24dp,
                            true, new Runnable() {
                        @Override
                        public void run() {
                            dialNumber();
                        }
                    }, 40, "call"));
        }
        if (isActionMissing("near")) {
            actions.put("near",
                    new ExtendedMenuItem("این دوروبر\u200cها",
                            R.drawable.ic_track_changes_white_24dp, true, new Runnable() {
                        @Override
                        public void run() {
                            showPoiOnMap();
                        }
                    }, 30, "near"));
        }
        if (isActionMissing("personal")) {
            actions.put("personal", new ExtendedMenuItem("مکان شخصی",
                    R.drawable.ic_list_add_black_24dp, true, new Runnable() {
                @Override
                public void run() {
                    addToPersonalPlaces();
                }
            }, 27, "personal"));
        }
        if (isActionMissing("telegram")) {
            actions.put("telegram", new ExtendedMenuItem("اشتراک در تلگرام",
                    R.drawable.ic_telegram_24dp, false, new Runnable() {
                @Override
                public void run() {
                    shareToTelegram();
                }
            }, 5, "telegram"));
        }
        if (isActionMissing("fave")) {
            actions.put("fave", new ExtendedMenuItem("مورد علاقه",
                    R.drawable.ic_list_add_black_24dp,
                    true, new Runnable() {
                @Override
                public void run() {
                    toggleFavorite();
                }
            }, 27, "fave"));
        }
        if (isActionMissing("share")) {
            actions.put("share", new ExtendedMenuItem("اشتراک‌گذاری",
                    R.drawable.ic_share_white_24dp, true, new Runnable() {
                @Override
                public void run() {
                    sharePoi();
                }
            }, 10, "share"));
        }
        if (isActionMissing("metro_timing")) {
            actions.put("metro_timing", new ExtendedMenuItem("جدول زمان‌بندی",
                    R.drawable.ic_timelapse_white_24dp, true, new Runnable() {
                @Override
                public void run() {
                    openMetroTimings();
                }
            }, 40, "metro_timing"));
        }
        if (isActionMissing("metro_price")) {
            actions.put("metro_price", new ExtendedMenuItem("جدول هزینه سفر",
                    R.drawable.ic_account_balance_wallet_white_24dp, true, new Runnable() {
                @Override
                public void run() {
                    openMetroPrices();
                }
            }, 30, "metro_price"));
        }
    }

    private void openMetroPrices() {
        // Passes the "title" and "priceList" extras as strings to the price screen.
        Intent intent = new Intent(getActivity(), MetroStationPriceActivity.class);
        intent.putExtra("title", (String) extras.get("title"));
        intent.putExtra("list", (String) extras.get("priceList"));
        startActivity(intent);
    }

    private void openMetroTimings() {
        // Passes the "title" and "timeList" extras as strings to the timing screen.
        Intent intent = new Intent(getActivity(), MetroStationTimingActivity.class);
        intent.putExtra("title", (String) extras.get("title"));
        intent.putExtra("list", (String) extras.get("timeList"));
        startActivity(intent);
    }

    /**
     * True when the key is absent or maps to null.
     */
    protected boolean isActionMissing(String x) {
        return actions.get(x) == null;
    }

    /**
     * Shows the title and any of the three buttons that are non-null, then adds a review banner
     * row (adding 32 to the peek). Example: a first call from 114 gives 114 + 32 + 68 + 17 = 231.
     */
    protected void showTitleAndButtons(String title, String reviewContent,
                                       final DrawerItem left, final DrawerItem center, final DrawerItem right) {
        actionContainer.setVisibility(View.VISIBLE);
        titleText.setText(title);
        if(left != null)
            bindButton(leftButton, left);
        if(center != null)
            bindButton(centerButton, center);
        if(right != null)
            bindButton(rightButton, right);
        // Tapping the banner flips the action container. If a "reviewHandler" view is stored by
        // then, DimenUtils.animateView runs on it as well.
        View addReview = addItemAction(new BannerItem(reviewContent, 0, 0, 0,
                R.color.warning, R.color.white, Gravity.CENTER, new Runnable() {
            @Override
            public void run() {
                startFlipAnimation();
                if (extras.get("reviewHandler") != null) {
                    DimenUtils.animateView((View) extras.get("reviewHandler"), 75);
                }
            }
        }), true);
        // Stored only after the banner exists. The banner's runnable reads the value when it is
        // tapped, so by then it finds this same view.
        extras.put("reviewHandler", addReview);

        if(!actionsShown) {
            actionsShown = true;

            addPeek(68);
            addSeparator(true);
        }
    }

    /**
     * Uses item.icon as a color resource for both the text and the background tint. The background
     * is mutated first so the tint stays on this button.
     */
    private void bindButton(final Button button, final DrawerItem item) {
        button.setText(item.title);
        //noinspection deprecation
        button.setTextColor(getResources().getColor(item.icon));
        //noinspection deprecation
        button.getBackground().mutate().setColorFilter(getResources().getColor(item.icon), PorterDuff.Mode.SRC_ATOP);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(item.action != null)
                    new Handler().post(item.action);
            }
        });
    }

    /**
     * Adds a 1dp separator line with 32dp side margins and 8dp top and bottom margins, so 1 + 8 +
     * 8 = 17 is the amount it adds to the peek when asked.
     */
    protected View addSeparator(boolean addPeek) {
        View view = new View(getContext());
        //noinspection deprecation
        view.setBackgroundColor(getResources().getColor(R.color.separator));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(getContext(), 1));
        params.setMargins(DimenUtils.dpToPx(getContext(), 32), DimenUtils.dpToPx(getContext(), 8),
                DimenUtils.dpToPx(getContext(), 32), DimenUtils.dpToPx(getContext(), 8));
        baseLayout.addView(view, params);

        if(addPeek)
            addPeek(17);

        return view;
    }

    /**
     * Adds a clickable row 32dp tall, matching the 32 it adds to the peek. The text is
     * right-aligned with a theme-tinted icon on its right side and 48dp of right padding.
     */
    protected View addTextAction(final ToolbarItem item, boolean addPeek) {
        TextView textView = new TextView(getContext());

        // Reads the theme's selectableItemBackground resource id for the touch feedback. The
        // TypedArray is recycled once the id has been read.
        int[] attrs = {R.attr.selectableItemBackground};
        //noinspection ResourceType
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
        int backgroundResource = typedArray.getResourceId(0, 0);
        textView.setBackgroundResource(backgroundResource);
        typedArray.recycle();

        textView.setText(item.title);
        textView.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
        textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        //noinspection deprecation
        textView.setTextColor(getResources().getColor(R.color.text));
        textView.setCompoundDrawablePadding(DimenUtils.dpToPx(getContext(), 12));
        textView.setPadding(0, 0, DimenUtils.dpToPx(getContext(), 48), 0);
        //noinspection deprecation
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                getResources().getDrawable(item.icon), null);
        //noinspection deprecation
        textView.getCompoundDrawables()[2].mutate()
                .setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(item.action != null)
                    new Handler().post(item.action);
            }
        });

        baseLayout.addView(textView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(getContext(), 32)));

        if(addPeek)
            addPeek(32);

        return textView;
    }

    /**
     * Adds a 32dp banner row. Each optional property of the item takes effect only when it is set:
     * the icon needs a positive iconRes and a position from 0 to 3, and the background, text color
     * and gravity need values greater than 0.
     */
    protected View addItemAction(final BannerItem item, boolean addPeek) {
        TextView textView = new TextView(getContext());

        int[] attrs = {R.attr.selectableItemBackground};
        //noinspection ResourceType
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
        int backgroundResource = typedArray.getResourceId(0, 0);
        textView.setBackgroundResource(backgroundResource);
        typedArray.recycle();

        textView.setText(item.text);
        textView.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
        if(item.iconRes > 0 && item.iconPosition >= 0 && item.iconPosition < 4) {
            //noinspection deprecation
            Drawable drawable = getResources().getDrawable(item.iconRes);
            // Positions 0 to 3 mean left, top, right and bottom, the same order as
            // getCompoundDrawables(), so the tint that follows lands on the drawable just set.
            // iconColor is used as a color value, not as a resource id.
            switch (item.iconPosition) {
                case 0:
                    textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                    break;
                case 1:
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                    break;
                case 2:
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                    break;
                case 3:
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
                    break;
            }

            //noinspection deprecation
            textView.getCompoundDrawables()[item.iconPosition].mutate()
                    .setColorFilter(item.iconColor, PorterDuff.Mode.SRC_ATOP);
        }
        // A backgroundRes replaces the selectable background set above, so the row loses that
        // touch feedback.
        if(item.backgroundRes > 0)
            textView.setBackgroundResource(item.backgroundRes);
        if(item.textColor > 0)
            //noinspection deprecation
            textView.setTextColor(getResources().getColor(item.textColor));
        if(item.gravity > 0)
            textView.setGravity(item.gravity);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(item.action != null)
                    new Handler().post(item.action);
            }
        });

        baseLayout.addView(textView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(getContext(), 32)));

        if(addPeek)
            addPeek(32);

        return textView;
    }

    /**
     * Adds a view without adding to the peek. Callers that want it counted must call addPeek
     * themselves.
     */
    protected View addCustomView(View view) {
        baseLayout.addView(view);

        return view;
    }

    protected View addCustomViewWithParams(View view, LinearLayout.LayoutParams params) {
        baseLayout.addView(view, params);

        return view;
    }

    /**
     * No upper bound: each call adds to the shared static total until the next reset.
     */
    protected void addPeek(int peek) {
        peekSize += peek;
    }

    /**
     * Flips from the back face to the action buttons. When the back face is GONE (the front is
     * showing), reverse() swaps the views, so each call flips to the face that is currently
     * hidden.
     */
    protected void startFlipAnimation() {
        FlipAnimation flipAnimation = new FlipAnimation(actionContainerBack, actionLayout);
        if (actionContainerBack.getVisibility() == View.GONE) {
            flipAnimation.reverse();
        }
        actionContainer.startAnimation(flipAnimation);
    }

    /**
     * Compact header for the expanded sheet: 56dp header with no padding, 24dp icon, back and
     * overflow buttons fully visible, header buttons hidden at scale 0, no shadow, and theme
     * colors.
     */
    @Override
    public void onSheetExpanded() {
        headerLayout.getLayoutParams().height = DimenUtils.dpToPx(getActivity(), 56);
        headerLayout.requestLayout();
        headerLayout.setPadding(0, 0, 0, 0);
        mainLayout.setPadding(0, 0, 0, 0);
        moreButton.setAlpha(1f);
        backButton.setAlpha(1f);
        iconView.getLayoutParams().height = DimenUtils.dpToPx(getActivity(), 24);
        iconView.getLayoutParams().width = DimenUtils.dpToPx(getActivity(), 24);
        iconView.requestLayout();
        if(headerButtonShown) {
            actionButton.setVisibility(View.GONE);
            actionButton.setScaleX(0);
            actionButton.setScaleY(0);
        }
        if(telegramShown) {
            telegramButton.setVisibility(View.GONE);
            telegramButton.setScaleX(0);
            telegramButton.setScaleY(0);
        }
        shadowView.getLayoutParams().height = 0;
        shadowView.requestLayout();

        applyThemeColors();
    }

    /**
     * Sets the tall header layout for every state: 88dp, -52dp side padding so the header spills
     * past the sides, 23dp top padding on the main layout, 48dp icon, back and overflow buttons
     * invisible, header buttons restored. State 0 then uses the plain colors, state 1 the Alt
     * colors, and any other state keeps the previous colors.
     */
    @Override
    public void onSheetStateChanged(int newState) {
        headerLayout.getLayoutParams().height = DimenUtils.dpToPx(getActivity(), 88);
        headerLayout.requestLayout();
        headerLayout.setPadding(DimenUtils.dpToPx(getActivity(), -52), 0, DimenUtils.dpToPx(getActivity(), -52), 0);
        mainLayout.setPadding(0, DimenUtils.dpToPx(getActivity(), 23), 0, 0);
        moreButton.setAlpha(0f);
        backButton.setAlpha(0f);
        rateLayout.getLayoutParams().height = DimenUtils.dpToPx(getActivity(), 18);
        iconView.getLayoutParams().height = DimenUtils.dpToPx(getActivity(), 48);
        iconView.getLayoutParams().width = DimenUtils.dpToPx(getActivity(), 48);
        iconView.requestLayout();
        if(headerButtonShown) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setScaleX(1);
            actionButton.setScaleY(1);
        }
        if(telegramShown) {
            telegramButton.setVisibility(View.VISIBLE);
            telegramButton.setScaleX(1);
            telegramButton.setScaleY(1);
        }
        tagLayout.setAlpha(1);
        shadowView.getLayoutParams().height = DimenUtils.dpToPx(getActivity(), 3);
        shadowView.requestLayout();

        // state 0: light header colors, state 1: theme header colors
        if(newState == 0) {
            //noinspection deprecation
            headerLayout.setBackgroundColor(getResources().getColor(R.color.white));

            if(headerButtonShown) {
                //noinspection deprecation
                actionButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                //noinspection deprecation
                actionButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            }

            if(iconTint > 0 && iconTintAlt > 0)
                //noinspection deprecation
                iconView.setColorFilter(getResources().getColor(iconTint), PorterDuff.Mode.SRC_ATOP);

            h1Text.setTextColor(getResources().getColor(h1Color));
            subH1Text.setTextColor(getResources().getColor(subH1Color));
            h2Text.setTextColor(getResources().getColor(h2Color));
            subH2Text.setTextColor(getResources().getColor(subH2Color));
            h3Text.setTextColor(getResources().getColor(h3Color));
            subH3Text.setTextColor(getResources().getColor(subH3Color));
            rateText.setTextColor(getResources().getColor(rateColor));
        } else if(newState == 1)
            applyThemeColors();
    }

    @Override
    public void onSheetSlide(int newState, int slideOffset) {
        // Example: state 1 at offset 40 with peekSize 114 blends the colors and also moves the
        // header geometry. With peekSize 199, content has grown the sheet, so only the colors
        // blend. In state 2, work happens only once a state-1 slide has set expanded.
        if(newState == 1 && (expanded || slideOffset < 100) && peekSize == defaultPeek) {
            applyExpandedColors(slideOffset);
            applyPeekTransition(slideOffset);
        } else if(newState == 1 && (expanded || slideOffset < 100))
            applyExpandedColors(slideOffset);
        else if(newState == 2) {
            if (expanded) {
                applyThemeColors();
                applyPeekTransition(slideOffset);
            }
        }
    }

    /**
     * Shows the theme-colored header and swaps the header button's colors. Every text takes its
     * Alt color, and the icon takes iconTintAlt when a tint pair is stored.
     */
    private void applyThemeColors() {
        //noinspection deprecation
        headerLayout.setBackgroundColor(getResources().getColor(R.color.theme_color));

        if(headerButtonShown) {
            //noinspection deprecation
            actionButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
            //noinspection deprecation
            actionButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        }

        if(iconTint > 0 && iconTintAlt > 0)
            //noinspection deprecation
            iconView.setColorFilter(getResources().getColor(iconTintAlt), PorterDuff.Mode.SRC_ATOP);

        h1Text.setTextColor(getResources().getColor(h1ColorAlt));
        subH1Text.setTextColor(getResources().getColor(subH1ColorAlt));
        h2Text.setTextColor(getResources().getColor(h2ColorAlt));
        subH2Text.setTextColor(getResources().getColor(subH2ColorAlt));
        h3Text.setTextColor(getResources().getColor(h3ColorAlt));
        subH3Text.setTextColor(getResources().getColor(subH3ColorAlt));
        rateText.setTextColor(getResources().getColor(rateColorAlt));
    }

    /**
     * Moves each header dimension from its collapsed value to its expanded value as t rises, for
     * example the height from 88dp to 56dp and the icon from 48dp to 24dp. The sizes come from
     * DimenUtils.interpolate.
     */
    private void applyPeekTransition(int t) {
        headerLayout.getLayoutParams().height = DimenUtils.interpolate(
                DimenUtils.dpToPx(getActivity(), 88),
                DimenUtils.dpToPx(getActivity(), 56), t);
        headerLayout.requestLayout();
        headerLayout.setPadding(
                DimenUtils.interpolate(DimenUtils.dpToPx(getActivity(), -52), 0, t),
                0,
                DimenUtils.interpolate(DimenUtils.dpToPx(getActivity(), -52), 0, t),
                0);
        mainLayout.setPadding(0, DimenUtils.interpolate(DimenUtils.dpToPx(getActivity(), 23), 0, t),
                0, 0);
        // t/100 is used as alpha, so t = 0 hides the buttons and t = 100 shows them fully.
        moreButton.setAlpha((float) t / 100f);
        backButton.setAlpha((float) t / 100f);
        rateLayout.getLayoutParams().height = DimenUtils.interpolate(
                DimenUtils.dpToPx(getActivity(), 18), 0, t);
        iconView.getLayoutParams().height = DimenUtils.interpolate(
                DimenUtils.dpToPx(getActivity(), 48),
                DimenUtils.dpToPx(getActivity(), 24), t);
        iconView.getLayoutParams().width = DimenUtils.interpolate(
                DimenUtils.dpToPx(getActivity(), 48),
                DimenUtils.dpToPx(getActivity(), 24), t);
        iconView.requestLayout();
        // Above t = 10 the header buttons and tags are removed from layout, and at 10 or below
        // they stay visible.
        if(headerButtonShown) {
            if(t > 10)
                actionButton.setVisibility(View.GONE);
            else
                actionButton.setVisibility(View.VISIBLE);
        }
        if(telegramShown) {
            if(t > 10)
                telegramButton.setVisibility(View.GONE);
            else
                telegramButton.setVisibility(View.VISIBLE);
        }
        if(t > 10)
            tagLayout.setVisibility(View.GONE);
        else
            tagLayout.setVisibility(View.VISIBLE);

        shadowView.getLayoutParams().height = DimenUtils.interpolate(
                DimenUtils.dpToPx(getActivity(), 3),
                0, t);
        shadowView.requestLayout();

        if(headerButtonShown) {
            // Maps t from 0 to 10 onto a scale from 1 down to 0. For example, t = 5 gives 95/10 -
            // 9 = 0.5. Outside that range the value falls outside 0 to 1 and the scale is left
            // unchanged.
            float alph = (100 - t) / 10f;
            alph -= 9;
            if (alph >= 0 && alph <= 1) {
                actionButton.setScaleX(alph);
                actionButton.setScaleY(alph);
                tagLayout.setAlpha(alph);
            }
        }
        if(telegramShown) {
            float alph = (100 - t) / 10f;
            alph -= 9;
            if (alph >= 0 && alph <= 1) {
                telegramButton.setScaleX(alph);
                telegramButton.setScaleY(alph);
                tagLayout.setAlpha(alph);
            }
        }
    }

    /**
     * Blends every header color by t from its plain value toward its Alt value. The header
     * button's drawable and background blend in opposite directions, so the two colors trade
     * places. Scales and tag alpha are reset to 1, and expanded is set so later slides keep
     * blending.
     */
    private void applyExpandedColors(int t) {
        expanded = true;

        headerLayout.setBackgroundColor(DimenUtils.blendColors(getContext(), R.color.white, R.color.theme_color, t));
        if(headerButtonShown) {
            actionButton.getDrawable().mutate()
                    .setColorFilter(DimenUtils.blendColors(getContext(), R.color.white, R.color.theme_color, t), PorterDuff.Mode.SRC_ATOP);
            actionButton.getBackground().mutate()
                    .setColorFilter(DimenUtils.blendColors(getContext(), R.color.theme_color, R.color.white, t), PorterDuff.Mode.SRC_ATOP);
            actionButton.setScaleX(1);
            actionButton.setScaleY(1);
        }
        if(telegramShown) {
            telegramButton.setScaleX(1);
            telegramButton.setScaleY(1);
        }
        tagLayout.setAlpha(1);

        if(iconTint > 0 && iconTintAlt > 0)
            iconView.setColorFilter(DimenUtils.blendColors(getContext(),
                    iconTint, iconTintAlt, t), PorterDuff.Mode.SRC_ATOP);

        h1Text.setTextColor(DimenUtils.blendColors(getContext(), h1Color, h1ColorAlt, t));
        subH1Text.setTextColor(DimenUtils.blendColors(getContext(), subH1Color, subH1ColorAlt, t));
        h2Text.setTextColor(DimenUtils.blendColors(getContext(), h2Color, h2ColorAlt, t));
        subH2Text.setTextColor(DimenUtils.blendColors(getContext(), subH2Color, subH2ColorAlt, t));
        h3Text.setTextColor(DimenUtils.blendColors(getContext(), h3Color, h3ColorAlt, t));
        subH3Text.setTextColor(DimenUtils.blendColors(getContext(), subH3Color, subH3ColorAlt, t));
        rateText.setTextColor(DimenUtils.blendColors(getContext(), rateColor, rateColorAlt, t));
    }

    /**
     * Flips one view into another around a horizontal axis through the center. The first half
     * turns fromView edge-on, then the two visibilities swap and toView turns in from the opposite
     * side.
     */
    private class FlipAnimation extends Animation {

        private View fromView;
        private View toView;
        private float pivotX;
        private float pivotY;
        private Camera camera;
        private boolean forward = true;

        /**
         * 700ms with ease-in-out. Because fill-after is off, the rotation is not kept after the
         * end, but the visibility swap made during the run remains.
         */
        FlipAnimation(View fromView, View toView) {
            this.fromView = fromView;
            this.toView = toView;
            setDuration(700);
            setFillAfter(false);
            setInterpolator(new AccelerateDecelerateInterpolator());
        }

        /**
         * Swaps the two views and turns off the sign flip, so the turn runs in the other
         * direction.
         */
        void reverse() {
            forward = false;
            View switchView = toView;
            toView = fromView;
            fromView = switchView;
        }

        /**
         * The pivot is the center of the animated view, and a new Camera is made each time the
         * animation is initialized.
         */
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            pivotX = width / 2;
            pivotY = height / 2;
            camera = new Camera();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {

            // The PI terms cancel, leaving interpolatedTime × 180 degrees; for example, 0.25 gives
            // 45°.
            final double angle = Math.PI * interpolatedTime * 180.0 / Math.PI;
            float rotation = (float) angle;

            // swap the visible side halfway through the flip
            if (interpolatedTime >= 0.5f) {
                // Example: at 0.75 the angle is 135 − 180 = −45°, so the new face starts already
                // tilted and comes back to flat at the end.
                rotation -= 180f;
                fromView.setVisibility(View.GONE);
                toView.setVisibility(View.VISIBLE);
            }
            // A forward flip is turned the other way by negating the angle.
            if (forward)
                rotation *= -1;
            // The camera rotation is written into the transformation's matrix. save() and
            // restore() keep the camera's state from carrying over between frames.
            Matrix matrix = t.getMatrix();
            camera.save();
            camera.rotateX(rotation);
            camera.getMatrix(matrix);
            camera.restore();
            // Moving the pivot to the origin before the rotation and back after it makes the view
            // turn around its center and not its top-left corner.
            matrix.preTranslate(-pivotX, -pivotY);
            matrix.postTranslate(pivotX, pivotY);
        }
    }
}
