/*
 * Builds the detail bottom sheet for a map point on top of the POI sheet. After the parent's
 * openMetroPrices succeeds, it sets headers and icon, then adds items based on the point's state:
 * a validation prompt or banner, creator and editor rows, and edit, delete and report actions. The
 * peek height grows as rows are added and is reloaded at the end. Private-layer points skip
 * voting, attribution rows and reporting, and get a delete action instead. Camera or gallery
 * results arrive through onActivityResult, pass through a crop step, and end as thumbnails in
 * photoContainer.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.data.sender.JobManager;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.PoiBottomSheetFragment;
import org.zenvevex.neshan.handler.IntentLauncher;
import org.zenvevex.neshan.handler.ProfileManager;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.MapIcons;
import org.zenvevex.neshan.map.markers.PoiItem;
import org.zenvevex.neshan.model.common.BottomSheetItem;
import org.zenvevex.neshan.model.common.BannerItem;
import org.zenvevex.neshan.model.common.DrawerItem;
import org.zenvevex.neshan.model.common.ToolbarItem;
import org.zenvevex.neshan.tools.RegistrationDialog;
import org.zenvevex.neshan.util.BitmapUtils2;
import org.zenvevex.neshan.util.DimenUtils;
import org.zenvevex.neshan.util.FontManager;
import org.zenvevex.neshan.widget.InteractiveScrollView;

public class PointDetailFragment2 extends PoiBottomSheetFragment {

    private boolean isExpanded = false;
    private int scrollOffset = 0;
    private String draftText = "";
    private boolean isEditing = false;

    /**
     * Holds photo thumbnails, and addPhoto does nothing while this is null.
     */
    private LinearLayout photoContainer;

    /**
     * Camera output path, read by the 6001 step and deleted once the crop result is added.
     */
    String cameraImagePath = null;
    /**
     * Path returned by the gallery or crop helper, decoded when request 6003 returns.
     */
    String pickedImagePath = null;

    @Override
    protected void setClickListeners() {
        super.setClickListeners();
        getScrollView().setOnBottomReachedListener(new InteractiveScrollView.OnBottomReachedListener() {
            @Override
            public void onBottomReached() {
            }
        });
    }

    @Override
    protected boolean openMetroPrices() {
        if (!super.openMetroPrices()) {
            return false;
        }
        // Distance is refreshed from the main activity's user position only when the icon is
        // shown, and this cast needs a MainActivity2 host.
        if (showIcon) {
            poiData.point.updateDistance(getActivity(), ((MainActivity2) getActivity()).getMapFragment().getUserPosition());
        }
        setH1(poiData.point.getTitle(), R.color.theme_color, R.color.white);
        setH2(poiData.point.getSubtitle(), R.color.deep_gray, R.color.white);

        // Type 20000 takes its icon and tint from poiData (title and subtitle hold the icon type and
        // colour loaded for own places). Other types use the point's own icon,
        // drawn at half opacity while pending.
        if (poiData.point.getType() == PoiItem.PRIVATE_LAYER_ID) {
            setIcon(MapIcons.getIcon(getContext(), poiData.title), poiData.subtitle, 1.0f);
        } else {
            setIcon(MapIcons.getIcon(getActivity(), poiData.point.getIconName()), null, poiData.point.isPending() ? 0.5f : 1f);
        }

        // Both flags are read once and shared by the prompt and the banner below. The prompt needs
        // votedToday false and the banner needs it true, so at most one of them appears.
        boolean needValidation = poiData.point.needsValidation(getContext());
        boolean votedToday = poiData.point.isVotedToday(getContext());

        // Only pending, non-private points that need validation and have no vote from today get
        // the three-choice prompt.
        if (poiData.point.isPending() && needValidation && !votedToday && poiData.point.getType() != PoiItem.PRIVATE_LAYER_ID) {
            setSubH2(getString(R.string.point_need_validate), R.color.warning, R.color.shine_yellow);
            showTitleAndButtons("صحت مکان مورد تایید است؟", "صحت این مکان نیازمند ارزیابی است",
                    new DrawerItem("رد مکان", R.color.validatation_red, new Runnable() {
                        @Override
                        public void run() {

                            // Without a stored user, the same validateJob and flip are handed to
                            // RegistrationDialog as its runnable instead of running now.
                            if (ProfileManager.hasStoredUser(getContext())) {

                                // false sends a reject vote, and the confirm choice below sends
                                // true for the same id.
                                JobManager.getInstance(getContext()).validateJob(poiData.point.getId(), false);
                                startFlipAnimation();
                            } else {
                                new RegistrationDialog(getActivity(), new Runnable() {
                                    @Override
                                    public void run() {
                                        JobManager.getInstance(getContext()).validateJob(poiData.point.getId(), false);
                                        startFlipAnimation();
                                    }
                                }).show();
                            }
                        }
                    }),
                    new DrawerItem("نمی دانم", R.color.deep_gray, new Runnable() {
                        @Override
                        public void run() {
                            // The undecided choice sends no vote. After 600 ms it scrolls to the
                            // view stored under reviewHandler in extras, if any, with a 32dp
                            // offset.
                            startFlipAnimation();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (extras.get("reviewHandler") != null) {
                                        DimenUtils.scrollToViewWithOffset((View) extras.get("reviewHandler"), 75, DimenUtils.dpToPx(getActivity(), 32));
                                    }
                                }
                            }, 600);
                        }
                    }),
                    new DrawerItem("تایید", R.color.validatation_green, new Runnable() {
                        @Override
                        public void run() {
                            if (ProfileManager.hasStoredUser(getContext())) {
                                JobManager.getInstance(getContext()).validateJob(poiData.point.getId(), true);
                                startFlipAnimation();
                            } else {
                                new RegistrationDialog(getActivity(), new Runnable() {
                                    @Override
                                    public void run() {
                                        JobManager.getInstance(getContext()).validateJob(poiData.point.getId(), true);
                                        startFlipAnimation();
                                    }
                                }).show();
                            }
                        }
                    }));
        }

        // Users who already voted today get a banner instead, which opens the point's submission
        // page and calls sendPeekIndex with its id.
        if (votedToday && needValidation && poiData.point.getType() != PoiItem.PRIVATE_LAYER_ID) {
            addItemAction(new BannerItem("صحت این مکان نیازمند ارزیابی است", 0, 0, 0,
                    R.color.warning, R.color.white, 17, new Runnable() {
                @Override
                public void run() {
                    IntentLauncher.openPointSubmissionById((AppCompatActivity) getActivity(), poiData.point.getId());
                    sendPeekIndex(poiData.point.getId());
                }
            }), true);
        }


        addSeparator(true);


        // Attribution rows exist only for non-private points, and an id of 0 means no creator or
        // editor. The closing separator is added only if at least one row was built.
        if (poiData.point.getType() != PoiItem.PRIVATE_LAYER_ID) {
            if (poiData.point.getCreatorId() != 0) {
                buildActionRow(new BottomSheetItem("ثبت شده توسط:", poiData.point.getCreatorName(), R.drawable.ic_add_location_white_18dp, new Runnable() {
                    @Override
                    public void run() {
                        ProfileManager.downloadProfile(getActivity(), poiData.point.getCreatorId());
                    }
                }));
            }

            if (poiData.point.getEditorId() != 0) {
                buildActionRow(new BottomSheetItem("ویرایش شده توسط:", poiData.point.getEditorName(), R.drawable.ic_edit_location_white_18dp, new Runnable() {
                    @Override
                    public void run() {
                        ProfileManager.downloadProfile(getActivity(), poiData.point.getEditorId());
                    }
                }));
            }

            if (poiData.point.getCreatorId() != 0 || poiData.point.getEditorId() != 0) {
                addSeparator(true);
            }
        }
        addPeek(8);

        // Private points get the edit action whatever canEdit returns.
        if (poiData.point.canEdit(getContext()) || poiData.point.getType() == PoiItem.PRIVATE_LAYER_ID) {
            addTextAction(new ToolbarItem("ویرایش یا تکمیل اطلاعات",
                    R.drawable.ic_mode_edit_white_18dp,
                    new Runnable() {
                        @Override
                        public void run() {
                            MapView view = getMapView();
                            UserProfile userProfile = UserProfile.getInstance(getContext());
                            // Mode passed to openAddPoint: 8 for a private or self-created point,
                            // 2 for a level-2 user, 3 for level 3 and up. Example: a level-4 user
                            // on someone else's point gets 3, while a level-1 user on it gets no
                            // action at all.
                            if (poiData.point.getType() == PoiItem.PRIVATE_LAYER_ID || poiData.point.getCreatorId() == userProfile.getPlayerId()) {
                                // Besides the point's x, y and id, the current zoom, rotation and
                                // focus position are passed along.
                                IntentLauncher.openAddPoint(getContext(), 8, poiData.point.getPosition().getX(), poiData.point.getPosition().getY(), poiData.point.getId(), -1, view.getZoom(), view.getMapRotation(), view.getFocusPos().getX(), view.getFocusPos().getY());
                            } else if (userProfile.getLevel() == 2) {
                                IntentLauncher.openAddPoint(getContext(), 2, poiData.point.getPosition().getX(), poiData.point.getPosition().getY(), poiData.point.getId(), -1, view.getZoom(), view.getMapRotation(), view.getFocusPos().getX(), view.getFocusPos().getY());
                            } else if (userProfile.getLevel() >= 3) {
                                IntentLauncher.openAddPoint(getContext(), 3, poiData.point.getPosition().getX(), poiData.point.getPosition().getY(), poiData.point.getId(), -1, view.getZoom(), view.getMapRotation(), view.getFocusPos().getX(), view.getFocusPos().getY());
                            }


                        }
                    }), false);
        }

        // Only private-layer points get the delete action, which goes through confirmDeletePoi.
        if (poiData.point.getType() == PoiItem.PRIVATE_LAYER_ID) {
            addTextAction(new ToolbarItem("حذف مکان شخصی",
                    R.drawable.ic_delete_white_18dp,
                    new Runnable() {
                        @Override
                        public void run() {
                            confirmDeletePoi();
                        }
                    }), false);
        }


        if (poiData.point.getTitle() != null) {
            // Reporting needs a non-null title and a point that is not pending, is reportable and
            // is not private. The report label joins title and subtitle with " - ".
            if (!poiData.point.isPending() && poiData.point.isReportable() && poiData.point.getType() != PoiItem.PRIVATE_LAYER_ID)
                addTextAction(new ToolbarItem("گزارش اشکال برای این مکان",
                        R.drawable.ic_report_white_18dp,
                        new Runnable() {
                            @Override
                            public void run() {
                                IntentLauncher.openErrorPointReport(getActivity(), poiData.point.getId(), poiData.point.getTitle() + " - " + poiData.point.getSubtitle());
                            }
                        }), false);
        }

        switch (poiData.point.getType()) {

        }

        // Runs last, after every row and its addPeek have been added.
        reloadPeekSize();
        return true;
    }

    /**
     * Builds one clickable attribution row, adds it to the sheet and grows the peek by its 32dp
     * height. The value text is added first and the label with its icon second, both right-aligned
     * in a 12sp light typeface.
     */
    private View buildActionRow(BottomSheetItem item) {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.RIGHT);

        // Resolves the theme's selectableItemBackground to a drawable id for touch feedback.
        // getResourceId yields 0 if the theme lacks it, and the TypedArray must be recycled after
        // reading.
        int styleAttribute = R.attr.selectableItemBackground;
        int[] styleList = {styleAttribute};
        TypedArray styledAttributes = getContext().obtainStyledAttributes(styleList);
        int selectorId = styledAttributes.getResourceId(0, 0);
        styledAttributes.recycle();
        linearLayout.setBackgroundResource(selectorId);

        TextView v = new TextView(getContext());
        v.setText(item.subtitle);
        v.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
        v.setPadding(0, 0, DimenUtils.dpToPx(getContext(), 12), 0);

        v.setGravity(Gravity.RIGHT | Gravity.CENTER);

        v.setTextColor(getResources().getColor(R.color.theme_color));
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        linearLayout.addView(v, params);


        v = new TextView(getContext());
        v.setText(item.title);
        v.setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
        v.setPadding(0, 0, DimenUtils.dpToPx(getContext(), 48), 0);
        v.setCompoundDrawablePadding(DimenUtils.dpToPx(getContext(), 12));

        v.setGravity(Gravity.RIGHT | Gravity.CENTER);

        v.setTextColor(getResources().getColor(R.color.text));
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        // Index 2 of the compound drawables is the right slot set here, and mutate() lets the tint
        // apply without changing other users of the same drawable.
        v.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(item.icon), null);
        v.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        linearLayout.addView(v, params);

        // Posting defers the action to a later looper pass instead of running it inside the click,
        // and a null action leaves the row inert.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (item.action != null) {
                    new Handler().post(item.action);
                }
            }
        });

        // Full width with a fixed 32dp height, matching the addPeek(32) that follows.
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(getContext(), 32));
        addCustomViewWithParams(linearLayout, params2);

        addPeek(32);

        return linearLayout;
    }


    /**
     * Appends an 84dp square thumbnail with an 8dp left margin. The file path is stored as the
     * view's tag so it stays linked to the image.
     */
    public void addPhoto(Bitmap bitmap, String stringPath) {
        if (photoContainer == null) {
            return;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DimenUtils.dpToPx(getContext(), 84), DimenUtils.dpToPx(getContext(), 84));

        params.setMargins(DimenUtils.dpToPx(getContext(), 8), 0, 0, 0);

        ImageView imageView = new ImageButton(getContext());
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setImageBitmap(bitmap);
        imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.box_routing_location_detail));
        imageView.setTag(stringPath);

        photoContainer.addView(imageView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results form a chain: the gallery (6002) and camera (6001) steps each launch a crop step
        // with 6003, and only the 6003 result becomes a thumbnail. Results other than RESULT_OK
        // are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 6002 && data != null) {

                // The gallery step needs non-null data, and the path it returns is the one decoded
                // when 6003 arrives.
                pickedImagePath = BitmapUtils2.handleGalleryResult(getActivity(), this, data, 6003);

            } else if (requestCode == 6001) {

                pickedImagePath = BitmapUtils2.saveAndCrop(getActivity(), this, cameraImagePath, 6003);

            } else if (requestCode == 6003) {

                // Decodes the path stored at the earlier step, since the 6003 intent itself is not
                // read.
                addPhoto(BitmapFactory.decodeFile(pickedImagePath), pickedImagePath);

                // If cameraImagePath is null, new File throws NullPointerException, which is
                // caught and printed, so the thumbnail is still kept.
                try {
                    new File(cameraImagePath).delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
