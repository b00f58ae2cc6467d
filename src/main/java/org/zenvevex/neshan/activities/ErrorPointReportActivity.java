/*
 * Lets the user report a problem with a map point, whose id and subtitle come from the launching
 * intent. One of five option rows is picked radio-style, and its PointErrorType ordinal is kept in
 * selectedReportType. onClick writes that value, while the next button and updateNextButton read
 * it. For users of a high enough level, transferred and incorrect-information reports open the
 * add-point screen instead, and a RESULT_OK from there closes this screen. Every other path goes
 * through submitReport, which queues a job through JobManager or first asks the user to register.
 */
package org.zenvevex.neshan.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import org.zenvevex.neshan.model2.PointError.PointErrorType;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.data.sender.JobManager;
import org.zenvevex.neshan.handler.IntentLauncher;
import org.zenvevex.neshan.handler.ProfileManager;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.MapIcons;
import org.zenvevex.neshan.map.markers.PoiItem;
import org.zenvevex.neshan.tools.RegistrationDialog;
import org.zenvevex.neshan.util.FontManager;

public class ErrorPointReportActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView nextButton;
    private EditText descriptionEditText;
    private TextView subtitleText;
    private ImageButton closeButton;
    private TextView permanentCloseOption;
    private TextView doesNotExistOption;
    private TextView transferredOption;
    private TextView incorrectInformationOption;
    private TextView duplicateOption;

    /**
     * Stays 0 until readIntentExtras reads the "poiID" extra.
     */
    private int poiId = 0;
    /**
     * Ordinal of the chosen PointErrorType, or -1 while nothing is picked. The next button refuses
     * to act at -1. updateNextButton indexes PointErrorType.values() with this value, so it may
     * only run after a selection.
     */
    private int selectedReportType = -1;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_point_report);

        // The next two steps and setListeners all use fields that bindViews assigns, so it must
        // come first.
        bindViews();
        tintOptionIcons();
        readIntentExtras();

        setListeners();
    }

    private void setListeners() {
        permanentCloseOption.setOnClickListener(this);
        doesNotExistOption.setOnClickListener(this);
        transferredOption.setOnClickListener(this);
        incorrectInformationOption.setOnClickListener(this);
        duplicateOption.setOnClickListener(this);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedReportType > -1) {
                    // Needed only for its position and id; a null result makes both level-gated
                    // branches fall back to submitReport.
                    PoiItem marker = MapIcons.loadPointById(getBaseContext(), poiId);
                    // Turns the stored ordinal back into the enum. Duplicate falls to the default
                    // branch and is submitted directly.
                    switch (PointErrorType.values()[selectedReportType]) {
                        case Transferred:
                            // Users of a high enough level may move the point themselves
                            if (UserProfile.getInstance(ErrorPointReportActivity.this).getLevel() > 1 && marker != null)
                                IntentLauncher.openAddPoint(ErrorPointReportActivity.this,
                                        10, marker.getPosition().getX(), marker.getPosition().getY(),
                                        marker.getId(), -1, 15.5f, 0, marker.getPosition().getX(), marker.getPosition().getY());
                            else
                                submitReport();
                            break;
                        case IncorrectInformation:
                            // Users of a high enough level may edit the point's details themselves
                            if (UserProfile.getInstance(ErrorPointReportActivity.this).getLevel() > 2 && marker != null)
                                IntentLauncher.openAddPoint(ErrorPointReportActivity.this,
                                        11, marker.getPosition().getX(), marker.getPosition().getY(),
                                        marker.getId(), -1, 15.5f, 0, marker.getPosition().getX(), marker.getPosition().getY());
                            else
                                submitReport();
                            break;
                        case PermanentClose:
                        case NotExist:
                        default:
                            submitReport();
                            break;
                    }
                } else {
                    Toast.makeText(ErrorPointReportActivity.this, R.string.please_select_one_item, Toast.LENGTH_SHORT).show();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void readIntentExtras() {
        // getExtras() must not be null, so the caller has to supply extras; a missing "poiID"
        // gives 0.
        poiId = getIntent().getExtras().getInt("poiID");
        subtitleText.setText(getIntent().getExtras().getString("detail"));

        // These thresholds match the next button's handler. Level 2 and up sees the transferred
        // option and level 3 and up the incorrect-information one, so a hidden option cannot be
        // selected.
        if (UserProfile.getInstance(this).getLevel() < 2) {
            transferredOption.setVisibility(View.GONE);
        }
        if (UserProfile.getInstance(this).getLevel() < 3) {
            incorrectInformationOption.setVisibility(View.GONE);
        }
    }

    private void tintOptionIcons() {
        FontManager.applyFont(this);
        // Index 2 is the right-hand drawable holding each option's radio icon. The layout must set
        // it, or this line throws a NullPointerException.
        permanentCloseOption.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        doesNotExistOption.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        transferredOption.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        incorrectInformationOption.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        duplicateOption.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        // Index 0 is the left-hand icon. mutate gives this view its own drawable state, so the
        // tint does not reach other users of the same resource.
        nextButton.getCompoundDrawables()[0].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
    }

    private void bindViews() {
        nextButton = (TextView) findViewById(R.id.tvNext);
        subtitleText = (TextView) findViewById(R.id.tvSubtitle);
        closeButton = (ImageButton) findViewById(R.id.ibClose);
        permanentCloseOption = (TextView) findViewById(R.id.tvPermanentClose);
        doesNotExistOption = (TextView) findViewById(R.id.tvDoesNotExist);
        transferredOption = (TextView) findViewById(R.id.tvTransferred);
        incorrectInformationOption = (TextView) findViewById(R.id.tvIncorrectInformation);
        duplicateOption = (TextView) findViewById(R.id.tvDuplicate);
        descriptionEditText = (EditText) findViewById(R.id.etDescription);
        // Keeps the keyboard closed when the screen opens, even though the description field can
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    private void updateNextButton() {
        // Only the two types that can lead to the add-point screen show "next" with a chevron.
        // Every other type shows the submit label and a check icon.
        if (PointErrorType.values()[selectedReportType] == PointErrorType.Transferred || PointErrorType.values()[selectedReportType] == PointErrorType.IncorrectInformation) {

            nextButton.setText(R.string.next);
            nextButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_chevron_left_white_24dp), null, null, null);
        } else {

            nextButton.setText(R.string.submit);
            nextButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_done_white_24dp), null, null, null);
        }

        // The drawable just set is untinted, so the tint is applied again after each swap.
        nextButton.getCompoundDrawables()[0].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
    }

    private void submitReport() {
        // Without a stored user, a registration dialog opens whose callback calls this method
        // again, so the job is queued only once the check passes. The description is trimmed, and
        // the last argument is null.
        if (ProfileManager.hasStoredUser(getBaseContext())) {

            JobManager.getInstance(getBaseContext()).pointErrorJob(poiId, selectedReportType, descriptionEditText.getText().toString().trim(), null);
            showThanksAndFinish();
        } else
            new RegistrationDialog(ErrorPointReportActivity.this, new Runnable() {
                @Override
                public void run() {
                    submitReport();
                }
            }).show();
    }

    private void showThanksAndFinish() {
        Toast.makeText(this, getString(R.string.error_report_tnx), Toast.LENGTH_SHORT).show();
        // Reached after a direct submission and after the add-point screen returns RESULT_OK.
        finish();
    }

    @Override
    public void onClick(View view) {
        // Every option is reset to the unchecked icon, then the clicked one gets the checked icon,
        // which gives single choice. The cast holds because only the five option TextViews use
        // this listener.
        permanentCloseOption.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_radio_button_unchecked_white_24dp), null);
        doesNotExistOption.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_radio_button_unchecked_white_24dp), null);
        transferredOption.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_radio_button_unchecked_white_24dp), null);
        incorrectInformationOption.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_radio_button_unchecked_white_24dp), null);
        duplicateOption.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_radio_button_unchecked_white_24dp), null);
        ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_radio_button_checked_white_24dp), null);

        // The drawables just set carry no filter, so all five right-hand icons are tinted again.
        permanentCloseOption.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        doesNotExistOption.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        transferredOption.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        incorrectInformationOption.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        duplicateOption.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

        // Each of the five registered ids maps to one type, so after this switch
        // selectedReportType is no longer -1.
        switch (view.getId()) {
            case R.id.tvPermanentClose:
                selectedReportType = PointErrorType.PermanentClose.ordinal();
                break;
            case R.id.tvDoesNotExist:
                selectedReportType = PointErrorType.NotExist.ordinal();
                break;
            case R.id.tvTransferred:
                selectedReportType = PointErrorType.Transferred.ordinal();
                break;
            case R.id.tvIncorrectInformation:
                selectedReportType = PointErrorType.IncorrectInformation.ordinal();
                break;
            case R.id.tvDuplicate:
                selectedReportType = PointErrorType.Duplicate.ordinal();
                break;
        }

        updateNextButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so any launched screen that returns RESULT_OK ends this one
        // with the thanks message. Here that means the add-point screens opened with codes 10 and
        // 11.
        if (resultCode == RESULT_OK)
            showThanksAndFinish();
    }
}
