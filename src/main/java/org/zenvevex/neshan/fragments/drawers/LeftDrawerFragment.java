/*
 * Builds and drives the left navigation drawer: createView inflates the layout and caches its
 * views, initViews tints the row icons, initData and onResume fill the header from the user
 * profile and show, hide or grey out rows, and bindListeners routes taps. Most rows open another
 * screen through IntentLauncher and then close the drawer on the hosting MainActivity2, so the
 * fragment has to live inside that activity. Three review rows first check sign-in and level, then
 * fetch items near the user's position, either through NearbyPointsTask or through asynchronous
 * service calls for road and point errors. Those fetches share one wait-dialog pattern:
 * showWaitDialog clears the cancelled field, cancelling the dialog sets it, and the result
 * handlers check it before acting. Logout runs in LogoutTask, which clears stored data and then
 * restarts the app.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.WhereIsActivity;
import org.zenvevex.neshan.core.NeshanFragment;
import org.zenvevex.neshan.data.dao.PointDao;
import org.zenvevex.neshan.model2.PointError;
import org.zenvevex.neshan.model2.RoadError;
import org.zenvevex.neshan.data.profile.ProfileSyncer;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.data.sender.JobManager;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.handler.IntentLauncher;
import org.zenvevex.neshan.handler.ProfileManager;
import org.zenvevex.neshan.handler.WhatsNewDialog;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.notification.NotificationStore;
import org.zenvevex.neshan.tools.LocationTracker;
import org.zenvevex.neshan.tools.RegistrationDialog;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.util.AvatarUploader;
import org.zenvevex.neshan.util.FontManager;
import org.zenvevex.neshan.util.NearbyPointFinder;
import org.zenvevex.neshan.util.StringUtils;
import org.talsario.core.MapPos;

/**
 * Suppresses the default-locale lint warning raised by the String.format call in initData.
 */
@SuppressLint("DefaultLocale")
public class LeftDrawerFragment extends NeshanFragment implements View.OnClickListener {
    /**
     * Set to false by showWaitDialog when a wait dialog opens, and to true when that dialog is
     * cancelled. NearbyPointsTask and the service callbacks check it so that a cancelled wait
     * drops its result. There is only one flag, so opening a new wait dialog resets it for every
     * request still pending.
     */
    private boolean cancelled;
    private TextView leaderBoardText;
    private TextView addPointText;
    private TextView shareText;
    private TextView feedbackText;
    private TextView notificationText;
    /**
     * Badge next to the notification row; onResume shows it only when the unread count is above
     * zero.
     */
    private TextView notificationCounterText;
    private TextView infoText;
    private TextView whatsNewText;
    private TextView pluginText;
    private TextView settingText;
    private TextView whereIsText;
    private TextView versionText;
    private View separator1;
    private View separator2;
    private FrameLayout headerLayout;
    private ImageView avatarImage;
    private ImageView medalImage;
    private TextView nameText;
    private TextView levelText;
    private ImageButton logoutButton;
    private TextView historyText;
    private TextView pointReviewText;
    private TextView pointErrorReviewText;
    private TextView roadErrorReviewText;

    @Override
    protected void bindListeners() {
        // Header actions use method references to dedicated handlers, while all the menu rows
        // share onClick, which dispatches on the view id. A row added to the layout needs both a
        // listener here and a case there.
        logoutButton.setOnClickListener(this::onLogoutClick);
        nameText.setOnClickListener(this::onSelectPasswordClick);
        headerLayout.setOnClickListener(this::onAccountClick);
        historyText.setOnClickListener(this);
        leaderBoardText.setOnClickListener(this);
        addPointText.setOnClickListener(this);
        pointReviewText.setOnClickListener(this);
        pointErrorReviewText.setOnClickListener(this);
        roadErrorReviewText.setOnClickListener(this);
        shareText.setOnClickListener(this);
        feedbackText.setOnClickListener(this);
        notificationText.setOnClickListener(this);
        infoText.setOnClickListener(this);
        whatsNewText.setOnClickListener(this);
        pluginText.setOnClickListener(this);
        settingText.setOnClickListener(this);
        whereIsText.setOnClickListener(this);
    }

    private void onLogoutClick(View view) {
        // Reachability is checked before asking, so the confirmation dialog only appears when
        // online. logout checks again on confirm because the connection can drop while the dialog
        // is open.
        if (!AppHelper.isPingOnline((Context) getActivity())) {
            Toast.makeText(getActivity(), getResources().getString(R.string.server_access_error), Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.logout);
        builder.setMessage(R.string.logout_msg);
        builder.setPositiveButton(R.string.yes, this::logout);
        builder.setNegativeButton(R.string.no, LeftDrawerFragment::dismissLogoutDialog);

        AlertDialog dialog = builder.show();
        // AlertDialog.getButton only returns the buttons once the dialog is shown, so the typeface
        // is applied after builder.show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
    }

    private void logout(DialogInterface dialogInterface, int i) {
        if (!AppHelper.isPingOnline((Context) getActivity())) {
            Toast.makeText(getActivity(), getResources().getString(R.string.server_access_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // onPreExecute runs synchronously on this thread inside executeOnExecutor, so the task's
        // own progress dialog is already up when the confirmation dialog is dismissed.
        new LogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        dialogInterface.dismiss();
    }

    private static void dismissLogoutDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private void onSelectPasswordClick(View view) {
        // Only a profile that reports a warning gets the choose-password dialog; otherwise tapping
        // the name does nothing here.
        if (UserProfile.getInstance(getActivity()).hasWarning()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.select_password_title);
            builder.setMessage(R.string.select_password_message);
            builder.setPositiveButton(R.string.select_password, this::selectPassword);
            builder.setNegativeButton(R.string.cancel, LeftDrawerFragment::dismissPasswordDialog);

            AlertDialog dialog = builder.show();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(FontManager.getInstance(getContext()).getLightTypeface());
        }
    }

    private void selectPassword(DialogInterface dialogInterface, int i) {
        // The choose-password button opens the login screen and then closes the dialog.
        IntentLauncher.openLogin(getActivity());
        dialogInterface.dismiss();
    }

    private static void dismissPasswordDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private void onAccountClick(View view) {
        // A stored user opens the profile screen; anyone else is sent to login.
        if (ProfileManager.hasStoredUser(getActivity()))
            IntentLauncher.openProfile(getActivity());
        else
            IntentLauncher.openLogin(getActivity());
    }

    private void reloadAvatar() {
        // The -1 and the placeholder drawable are passed to AvatarUploader as given; initData
        // calls this from a separate thread.
        AvatarUploader.loadAvatar(getActivity(), avatarImage, -1, R.drawable.ic_avatar);
    }

    @Override
    protected void initData() {
        // The avatar loads on a plain thread so initData does not wait for it; the rest of the
        // setup continues on the calling thread.
        new Thread(this::reloadAvatar).start();

        // Both rows are hidden on every initData run, whatever the layout says; their cases in
        // onClick remain.
        whereIsText.setVisibility(View.GONE);
        infoText.setVisibility(View.GONE);

        String s = StringUtils.readRawString(getContext(), R.raw.whats_new);
        // A bundled what's-new text shorter than 10 characters counts as empty and hides the row.
        // A 3-character file hides it, while a 40-character file keeps it.
        if (s.length() < 10) whatsNewText.setVisibility(View.GONE);

        // Fixed numbers are formatted with the default locale, which the class annotation allows.
        versionText.setText(String.format("VC: %d - VN: %s", 18, "2.0.6"));
    }

    @Override
    protected void initViews() {
        // Index 2 of getCompoundDrawables is the right-hand drawable, so each row listed here
        // needs one in the layout or this line throws NullPointerException. mutate gives the row
        // its own drawable state, so the tint does not spread to other views that share the same
        // resource.
        historyText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        leaderBoardText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        addPointText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        // Rows from here on start dark gray; updateMenuColors later switches the three review rows
        // between gray and dark gray on each resume.
        pointReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        pointErrorReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        roadErrorReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        shareText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        feedbackText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        notificationText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        infoText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        whatsNewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        pluginText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        settingText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
        whereIsText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.fave), PorterDuff.Mode.SRC_ATOP);
        // The long press on settings is a separate path from the normal tap handled in onClick.
        settingText.setOnLongClickListener(this::onSettingLongClick);
    }

    private boolean onSettingLongClick(View view){
        // The host is cast to MainActivity2, so this handler throws ClassCastException in any
        // other activity.
        MapView mapView = ((MainActivity2)getActivity()).getMapView();
        float e = mapView.getZoom();
        // The special settings screen opens only when the flag in RightDrawerFragment4 is set and
        // the map zoom is below 12.5. At zoom 11 it opens and the press is consumed. At zoom 14
        // the method returns false, so the long press is not consumed.
        if(RightDrawerFragment4.easterEggUnlocked && e < 12.5){
            IntentLauncher.openSettings(getActivity(), true);
            return true;
        }
        return false;
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        // The view is inflated with no parent, so XML layout params on the root are not resolved
        // against a container here.
        @SuppressLint("InflateParams") View root = inflater.inflate(R.layout.fragment_left_drawer, null);

        // All view fields are assigned here, so initViews, initData and bindListeners must run
        // after createView or they hit null fields.
        headerLayout = (FrameLayout) root.findViewById(R.id.flHeader);
        avatarImage = (ImageView) root.findViewById(R.id.profileImageView);
        medalImage = (ImageView) root.findViewById(R.id.medalImageView);
        nameText = (TextView) root.findViewById(R.id.nameTextView);
        levelText = (TextView) root.findViewById(R.id.levelTextView);
        logoutButton = (ImageButton) root.findViewById(R.id.ibLogout);

        historyText = (TextView) root.findViewById(R.id.tvHistory);
        pointReviewText = (TextView) root.findViewById(R.id.tvPointReview);
        pointErrorReviewText = (TextView) root.findViewById(R.id.tvPointErrorReview);
        roadErrorReviewText = (TextView) root.findViewById(R.id.tvRoadErrorReview);
        leaderBoardText = (TextView) root.findViewById(R.id.tvLeaderBoard);
        addPointText = (TextView) root.findViewById(R.id.tvAddPoint);
        shareText = (TextView) root.findViewById(R.id.tvShare);
        feedbackText = (TextView) root.findViewById(R.id.tvFeedback);
        notificationText = (TextView) root.findViewById(R.id.tvNotification);
        notificationCounterText = (TextView) root.findViewById(R.id.tvNotificationCounter);
        infoText = (TextView) root.findViewById(R.id.tvInfo);
        // onClick matches the same id, spelled tvWhatsNow.
        whatsNewText = (TextView) root.findViewById(R.id.tvWhatsNow);
        pluginText = (TextView) root.findViewById(R.id.tvPlugin);
        settingText = (TextView) root.findViewById(R.id.tvSetting);
        whereIsText = (TextView) root.findViewById(R.id.tvWhereIs);
        versionText = (TextView) root.findViewById(R.id.tvVersion);

        separator1 = root.findViewById(R.id.vSep1);
        separator2 = root.findViewById(R.id.vSep2);

        return root;
    }


    @Override
    public void onResume() {
        super.onResume();

        // The whole refresh sits in one try block. The first exception skips every remaining step,
        // including the notification badge, and is only printed.
        try {
            UserProfile userProfile = UserProfile.getInstance(getActivity());

            String fName = userProfile.getFullName();
            String level = userProfile.getLevelName();

            nameText.setText("" + fName);

            // The avatar is reloaded on each resume, off the UI thread.
            new Thread(this::refreshAvatar).start();

            // Levels 1 to 3 each get their own medal image; any other value, such as 0, 4 or a
            // negative, hides the medal.
            switch (userProfile.getLevel()) {
                default:
                    medalImage.setVisibility(View.GONE);
                    break;
                case 1:
                    medalImage.setVisibility(View.VISIBLE);
                    medalImage.setImageResource(R.drawable.medal_lvl_1);
                    break;
                case 2:
                    medalImage.setVisibility(View.VISIBLE);
                    medalImage.setImageResource(R.drawable.medal_lvl_2);
                    break;
                case 3:
                    medalImage.setVisibility(View.VISIBLE);
                    medalImage.setImageResource(R.drawable.medal_lvl_3);
                    break;
            }

            // A signed-out user is shown as guest, whatever level name the profile returns.
            if (ProfileManager.hasStoredUser(getActivity())) {
                levelText.setText(level);
            } else {
                levelText.setText(getString(R.string.guest));
            }

            // The logout button and the name's warning icon are reset first, so a state left by an
            // earlier resume is cleared when the profile no longer allows logout or no longer has
            // a warning.
            logoutButton.setVisibility(View.GONE);
            nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            if (UserProfile.getInstance(getActivity()).canLogout())
                logoutButton.setVisibility(View.VISIBLE);

            if (UserProfile.getInstance(getActivity()).hasWarning()) {
                nameText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_warning_white_24dp), null, null, null);
                // Index 0 is the left drawable set just above; it is mutated before the red tint
                // so the shared resource stays untinted.
                nameText.getCompoundDrawables()[0].mutate().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
            }

            updateMenuColors();

            // A new NotificationStore is built on each resume. A count of 3 shows "3" on the
            // badge, while 0 clears the text and hides it.
            final int unreadItemCounter = (new NotificationStore(getActivity())).countUnread();
            if (unreadItemCounter > 0) {
                notificationCounterText.setText("" + unreadItemCounter);
                notificationCounterText.setVisibility(View.VISIBLE);
            } else {
                notificationCounterText.setText("");
                notificationCounterText.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshAvatar() {
        AvatarUploader.loadAvatar(getActivity(), avatarImage, -1, R.drawable.ic_avatar);
    }

    private void updateMenuColors() {
        // The history row appears only for a stored user.
        if (!ProfileManager.hasStoredUser(getActivity())) {
            historyText.setVisibility(View.GONE);
        } else {
            historyText.setVisibility(View.VISIBLE);
        }
        // Without stored records the point review row looks disabled in gray. onClick applies the
        // same test and shows a toast instead of starting the review.
        if (!ProfileManager.hasStoredRecords(getActivity())) {
            pointReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
            pointReviewText.setTextColor(getResources().getColor(R.color.gray));
        } else {
            pointReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
            pointReviewText.setTextColor(getResources().getColor(R.color.text));
        }

        // Levels below 2 grey out both error review rows, matching the level check in onClick;
        // level 2 and above get the normal text and icon colours.
        if (UserProfile.getInstance(getActivity()).getLevel() < 2) {
            pointErrorReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
            pointErrorReviewText.setTextColor(getResources().getColor(R.color.gray));

            roadErrorReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
            roadErrorReviewText.setTextColor(getResources().getColor(R.color.gray));
        } else {
            pointErrorReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
            pointErrorReviewText.setTextColor(getResources().getColor(R.color.text));

            roadErrorReviewText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
            roadErrorReviewText.setTextColor(getResources().getColor(R.color.text));
        }
    }

    @Override
    public void onClick(View v) {
        // Every branch except tvWhereIs opens its screen first and then closes the drawer, and
        // each branch casts the context to MainActivity2.
        switch (v.getId()) {
            case R.id.tvLeaderBoard:
                IntentLauncher.openLeaderBoard(getContext());
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvFeedback:
                IntentLauncher.openContactUs(getContext());
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvAddPoint:

                // Fixed leading arguments are passed as given, followed by the map's current zoom,
                // rotation and focus x and y.
                MapView mapView = ((MainActivity2) getContext()).getMapView();
                IntentLauncher.openAddPoint(getContext(),
                        5,
                        -1.0,
                        -1.0,
                        -1,
                        -1,
                        mapView.getZoom(),
                        mapView.getMapRotation(),
                        mapView.getFocusPos().getX(),
                        mapView.getFocusPos().getY()
                );
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvInfo:
                IntentLauncher.openAbout(getContext());
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvHistory:
                IntentLauncher.openMyActions(getContext(), 5100);
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvNotification:
                IntentLauncher.openNotifications(getContext());
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvPointErrorReview:
                // The checks run in order, player id first and then level. When either fails, a
                // toast appears and the drawer stays open.
                if(UserProfile.getInstance(getActivity()).getPlayerId() == -1){
                    Toast.makeText(getActivity(), "لطفا وارد حساب کاربری خود شوید", Toast.LENGTH_LONG).show();
                    break;
                }
                if(UserProfile.getInstance(getActivity()).getLevel() < 2){
                    Toast.makeText(getActivity(), "دسترسی به این قسمت برای شهر یاران آزموده و بالاتر امکان پذیر می\u200cباشد", Toast.LENGTH_LONG).show();
                    break;
                }
                // The point error row goes through loadReportedPoints, which fetches point errors.
                loadReportedPoints(getContext());
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvRoadErrorReview:
                if(UserProfile.getInstance(getActivity()).getPlayerId() == -1){
                    Toast.makeText(getActivity(), "لطفا وارد حساب کاربری خود شوید", Toast.LENGTH_LONG).show();
                    break;
                }
                if(UserProfile.getInstance(getActivity()).getLevel() < 2){
                    Toast.makeText(getActivity(), "دسترسی به این قسمت برای شهر یاران آزموده و بالاتر امکان پذیر می\u200cباشد", Toast.LENGTH_LONG).show();
                    break;
                }
                // The road error row goes through loadPointReviews, which is the method that
                // fetches road errors.
                loadPointReviews(getContext());
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvPointReview:
                if(UserProfile.getInstance(getActivity()).getPlayerId() == -1){
                    Toast.makeText(getActivity(), "لطفا وارد حساب کاربری خود شوید", Toast.LENGTH_LONG).show();
                    break;
                }
                // This row is gated on stored records rather than on level, which matches the
                // grey-out rule in updateMenuColors.
                if (!ProfileManager.hasStoredRecords(getActivity())){
                    Toast.makeText(getActivity(), "دسترسی به این قسمت برای شهر یاران و بالاتر امکان پذیر می\u200cباشد", Toast.LENGTH_LONG).show();
                    break;
                }
                // isReportAllowed may write a timestamp, so calling it has a side effect. The task
                // starts from the tracker's position, and onPreExecute falls back to the map focus
                // when that position is null. The drawer closes whether or not the task starts.
                if (isReportAllowed()) {
                    (new NearbyPointsTask((MainActivity2) getContext(), LocationTracker.getInstance(getContext(), MapView.instance).getPosition()))
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toast.makeText(getContext(), R.string.validation_nopoint_error, Toast.LENGTH_LONG).show();
                }
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvWhatsNow:
                WhatsNewDialog.show(getActivity(), 0, null);
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvShare:
                AppHelper.shareApp(getContext());
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvSetting:
                IntentLauncher.openSettings(getActivity(), false);
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvPlugin:
                IntentLauncher.openPluginManager(getContext());
                ((MainActivity2) getContext()).closeLeftDrawer();
                break;
            case R.id.tvWhereIs:
                ((MainActivity2) getContext()).closeLeftDrawer();
                openWhereIs();
                break;
        }
    }

    protected void openWhereIs() {
        // Offline, the method shows a short toast and does nothing else.
        if (!AppHelper.isPingOnline((Context) getActivity())) {
            Toast.makeText(getActivity(), getResources().getString(R.string.server_access_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // The activity is started for result with request code 8035 through getActivity(), so the
        // result goes to the host activity's onActivityResult, not to this fragment.
        if (ProfileManager.hasStoredItems(getActivity())) {
            getActivity().startActivityForResult(new Intent(getActivity(), WhereIsActivity.class), 8035);
        } else {
            if (ProfileManager.hasStoredUser(getActivity())) {
                // A signed-in user without stored items triggers the pending jobs and a profile
                // sync, then gets a non-cancelable progress dialog that closes after 10000 ms.
                // This method does not open WhereIsActivity afterwards.
                JobManager.getInstance(getContext()).executeAll();
                ProfileSyncer.create(getContext()).sync();
                final ProgressDialog progressDialog = new ProgressDialog(getContext());
                progressDialog.setTitle(getString(R.string.login_wait));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                // A Handler created with no arguments binds to the calling thread's looper, here
                // the UI thread handling the tap.
                new Handler().postDelayed(progressDialog::cancel, 10000);

            } else {
                (new RegistrationDialog(getActivity(), this::openWhereIs)).show();
            }
        }
    }

    // A new review is allowed once the last pack is finished or 15 minutes have passed since then.
    private boolean isReportAllowed() {
        // While the pack is marked finished, each call stores the current time as lastFinish and
        // grants access, so lastFinish follows the most recent allowed call.
        boolean reported = getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getBoolean("pack_finished", false);
        if (reported) {
            getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putLong("lastFinish", System.currentTimeMillis()).apply();
            return true;
        }
        // When no lastFinish is stored, the default is the current time, which gives an elapsed
        // time near zero and a refusal.
        long lastFinish = getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getLong("lastFinish", System.currentTimeMillis());
        // Access is allowed only after more than 900000 ms. A lastFinish 16 minutes ago gives
        // 960000 and true, while exactly 15 minutes gives false because the test uses <=.
        return !((System.currentTimeMillis() - lastFinish) <= 15 * 60 * 1000);

    }

    /**
     * A raw AsyncTask whose doInBackground hands off to queryNearbyIds and whose onPostExecute
     * casts the result back to a list of ids; the two typed helpers do the real work.
     */
    private class NearbyPointsTask extends AsyncTask {

        private MainActivity2 activity;
        private MapPos point;
        private ProgressDialog progressDialog;

        public NearbyPointsTask(MainActivity2 activity, MapPos point) {
            super();
            this.activity = activity;
            this.point = point;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the thread that called executeOnExecutor, so the wait dialog
            // and the map-focus fallback both happen on the UI thread before the background query.
            progressDialog = showWaitDialog(activity);
            if (point == null) {
                point = activity.getMapView().getFocusPos();
            }
        }

        protected ArrayList<Integer> queryNearbyIds(Void... params) {
            // Runs on a pool thread with the position settled in onPreExecute.
            return NearbyPointFinder.getNearbyPointIds(activity, point);
        }

        protected void showNearbyResults(ArrayList<Integer> result) {

            // The wait dialog is closed in every case, and cancelled then stops a result from
            // opening a screen after the user has given up.
            progressDialog.cancel();
            if (cancelled)
                return;

            // A null or empty result gives the no-point toast; a non-empty id list opens point
            // submission.
            if (result != null && result.size() > 0) {
                IntentLauncher.openPointSubmission(getContext(), result);
            } else {
                Toast.makeText(getContext(), R.string.validation_nopoint_error, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return this.queryNearbyIds();
        }

        @Override
        protected void onPostExecute(Object o) {
            // This is an unchecked cast of the value returned by queryNearbyIds.
            this.showNearbyResults((ArrayList<Integer>) o);
        }

    }

    /**
     * Clears user data off the UI thread while a non-cancelable dialog stays up, then restarts the
     * app.
     */
    private class LogoutTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog logoutDialog;
        long startTime;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            logoutDialog = new ProgressDialog(getActivity());
            logoutDialog.setMessage(getActivity().getString(R.string.exiting));
            logoutDialog.setCancelable(false);
            logoutDialog.setCanceledOnTouchOutside(false);
            logoutDialog.show();

            // finishLogout runs once doInBackground has returned, and no sooner than 7 seconds
            // after the dialog appears.
            startTime = System.currentTimeMillis();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The delay tops the wait up to 7000 ms after the dialog appeared. If the background
            // work took 2000 ms, finishLogout runs 5000 ms later. If it took 9000 ms, max(0,
            // -2000) gives 0 and it runs at once.
            new Handler().postDelayed(this::finishLogout, Math.max(0, 7000 - (System.currentTimeMillis() - startTime)));
        }

        private void finishLogout(){
            // The dialog is dismissed before the restart, and getActivity() must still return the
            // host at this point.
            logoutDialog.dismiss();
            AppHelper.restartApp(getActivity());
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The logout job runs before local data is cleared, in this order on the pool thread.
            JobManager.getInstance(getActivity()).logoutJob();
            ProfileManager.clearAllData(getActivity());
            return null;
        }
    }

    /**
     * The Cancel button sets the flag and cancels the dialog, and cancelling also reaches
     * onWaitDismissed.
     */
    private void onWaitCancelClick(DialogInterface dialogInterface, int i) {
        cancelled = true;
        dialogInterface.cancel();
    }

    private void onWaitDismissed(DialogInterface dialogInterface) {
        // The cancel listener fires for the back key and for cancel(), including the cancel calls
        // that the result handlers make after their own checks.
        cancelled = true;
    }

    private ProgressDialog showWaitDialog(Context context) {
        // The flag is reset so that an earlier cancelled wait does not suppress this request's
        // result. Because the field is shared, this also re-enables any older request still in
        // flight.
        cancelled = false;
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.please_wait));
        progressDialog.setIndeterminate(true);
        // Outside touches do not cancel the dialog, but the back key still can, since
        // setCancelable is left at its default of true.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                context.getString(R.string.cancel),
                this::onWaitCancelClick);
        progressDialog.setOnCancelListener(this::onWaitDismissed);
        progressDialog.show();
        return progressDialog;
    }

    private void loadPointReviews(Context context) {
        // The tracker is started and its position read straight away; a null position falls back
        // to the map's focus.
        LocationTracker locationTracker = LocationTracker.getInstance(context, MapView.instance);
        locationTracker.start();

        MapPos pos = locationTracker.getPosition();
        if (pos == null) {
            pos = ((MainActivity2)context).getMapView().getFocusPos();
        }
        // The coordinates are captured as finals so the callback can pass the same values to the
        // review screen that were sent with the request.
        final double x = pos.getX(), y = pos.getY();
        final ProgressDialog progressDialog = showWaitDialog(context);

        // The 0 argument is passed as given. On Android, Retrofit delivers the enqueue callbacks
        // on the main thread by default.
        ServiceFactory.getNeshanService().getRoadErrors(AppHelper.getLoginToken(context), 0, x, y).enqueue(new Callback<List<RoadError>>() {
            @Override
            public void onResponse(Call<List<RoadError>> call, Response<List<RoadError>> response) {
                // A cancelled wait returns without touching the dialog, which the cancel has
                // already closed.
                if (cancelled)
                    return;

                if (response != null && response.body() != null && response.body().size() > 0) {
                    final ArrayList<RoadError> roadErrors = new ArrayList<>();
                    for (RoadError c : response.body()) {
                        // Inserting each item at index 0 reverses the server order, so [A, B, C]
                        // becomes [C, B, A].
                        roadErrors.add(0, c);
                    }
                    if (roadErrors.size() > 0) {
                        ((MainActivity2) getContext()).runOnUiThread(() -> showReviews(progressDialog, context, roadErrors, x, y));
                    } else {
                        Toast.makeText(context, R.string.review_no_more_report, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // The flag is checked again before closing the dialog with the no-more-reports
                    // toast; a null or empty body takes this path.
                    if (cancelled)
                        return;
                    progressDialog.cancel();
                    Toast.makeText(context, R.string.review_no_more_report, Toast.LENGTH_SHORT).show();
                }
            }

            private void showReviews(ProgressDialog progressDialog, Context context, ArrayList<RoadError> roadErrors, double x, double y) {
                // cancelled is checked again because the Runnable may run after the user
                // cancelled.
                if (cancelled)
                    return;

                progressDialog.cancel();
                IntentLauncher.openRoadErrorReview(context, roadErrors, x, y);
            }

            @Override
            public void onFailure(Call<List<RoadError>> call, Throwable t) {
                // Only an active wait gets the connection-error toast; the stack trace is printed
                // either way.
                if (!cancelled) {
                    progressDialog.cancel();
                    Toast.makeText(context, R.string.review_connection_error, Toast.LENGTH_SHORT).show();
                }
                t.printStackTrace();
            }
        });
    }

    private void loadReportedPoints(Context context) {
        LocationTracker locationTracker = LocationTracker.getInstance(context, MapView.instance);
        locationTracker.start();

        MapPos pos = locationTracker.getPosition();
        if (pos == null) {
            pos = ((MainActivity2)context).getMapView().getFocusPos();
        }
        final double x = pos.getX(), y = pos.getY();
        final ProgressDialog progressDialog = showWaitDialog(context);
        // Same flow as loadPointReviews, but for point errors, which are filtered against local
        // data before display.
        ServiceFactory.getNeshanService().getPointErrors(AppHelper.getLoginToken(context), 0, x, y).enqueue(new Callback<List<PointError>>() {
            @Override
            public void onResponse(Call<List<PointError>> call, Response<List<PointError>> response) {

                if (cancelled)
                    return;

                if (response != null && response.body() != null && response.body().size() > 0) {
                    try {
                        PointDao pointDao = new PointDao(context);

                        final ArrayList<PointError> reportedPoints = new ArrayList<>();
                        for (PointError c : response.body()) {
                            // Keeps only errors whose pointId maps to a local id above zero in
                            // PointDao, reversing the order as the road list does. With server ids
                            // 10, 11 and 12, where only 11 is stored locally, the list holds just
                            // the error for 11.
                            if (pointDao.findIdByServerId(c.pointId) > 0) {
                                reportedPoints.add(0, c);
                            }
                        }
                        // If every error was filtered out, the dialog closes with the
                        // no-more-reports toast, unless the wait was cancelled.
                        if (reportedPoints.size() > 0) {
                            ((MainActivity2) getContext()).runOnUiThread(() -> showReportedPoints(progressDialog, reportedPoints, x, y));
                        } else if (!cancelled) {
                            progressDialog.cancel();
                            Toast.makeText(context, R.string.review_no_more_report, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // Exceptions from PointDao or the loop are printed and end this handler.
                        e.printStackTrace();
                    }
                } else {
                    if (cancelled)
                        return;
                    progressDialog.cancel();
                    Toast.makeText(context, R.string.review_no_more_report, Toast.LENGTH_SHORT).show();

                }
            }

            private void showReportedPoints(ProgressDialog progressDialog, ArrayList<PointError> reportedPoints, double x, double y) {

                // cancelled is checked again here because the Runnable may run after the user
                // cancelled.
                if (cancelled)
                    return;

                progressDialog.cancel();
                IntentLauncher.openPointErrorReview(getContext(), reportedPoints, x, y);
            }

            @Override
            public void onFailure(Call<List<PointError>> call, Throwable t) {
                // Only an active wait gets the connection-error toast; the stack trace is printed
                // either way.
                if (!cancelled) {
                    progressDialog.cancel();
                    Toast.makeText(context, R.string.review_connection_error, Toast.LENGTH_SHORT).show();
                }
                t.printStackTrace();
            }
        });
    }


}
