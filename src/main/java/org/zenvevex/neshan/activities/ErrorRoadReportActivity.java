/*
 * Shows a form for reporting mistakes in one road's data. It fills its labels from a Road passed
 * in the launching intent, and turns the ticked boxes, radio choices and free text into a
 * RoadError handed to JobManager. onCreate binds views first, then loads the road, because
 * loadRoad writes into those views. onCheckedChanged keeps the choices consistent: closed and
 * limited access exclude each other, the U-turn box disables the rest, and the radio pairs and
 * groups are kept single-choice by hand. sendReport validates the form, asks for registration
 * through RegistrationDialog when no user is stored, and runs again from that dialog's callback.
 */
package org.zenvevex.neshan.activities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.zenvevex.neshan.model2.Road;
import org.zenvevex.neshan.model2.RoadError;
import org.zenvevex.neshan.data.sender.JobManager;
import org.zenvevex.neshan.handler.ProfileManager;
import org.zenvevex.neshan.handler.RoadTypeHelper;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.tools.RegistrationDialog;
import org.zenvevex.neshan.util.FontManager;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class ErrorRoadReportActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    private TextView subtitleText;
    private HtmlTextView nameText;
    private TextView shapeText;
    private TextView publicText;
    private TextView closeText;
    private TextView limitText;
    private TextView directionText;
    private TextView sendText;
    private EditText nameInput;
    private EditText descriptionInput;
    private RadioButton oneWayRadio;
    private RadioButton twoWayRadio;
    private RadioButton underConstructionRadio;
    private RadioButton asphaltRadio;
    private RadioButton excavationRadio;
    private RadioButton etcRadio;
    private CheckBox shapeCheckBox;
    private CheckBox directionCheckBox;
    private CheckBox publicCheckBox;
    private CheckBox closeCheckBox;
    private CheckBox limitCheckBox;
    private CheckBox uturnCheckBox;
    private CheckBox nameCheckBox;
    private View directionOptions;
    private View limitOptions;
    private ImageButton closeButton;
    private View uturnLayout;
    /**
     * Road read from the intent extras. It may be null, so every later use checks it first.
     */
    Road road;
    /**
     * Map coordinates from the X and Y extras, defaulting to 0.0, copied into the report
     * unchanged.
     */
    double mapX, mapY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_road_report);
        // Views must be bound before loadRoad writes road text into them.
        bindViews();
        loadRoad();
    }

    private void loadRoad() {
        // getExtras() must be non-null here, so the launching intent has to carry at least one
        // extra. A missing "road" extra leaves road null, and the labels keep their layout
        // defaults.
        road = getIntent().getExtras().getParcelable("road");
        mapX = getIntent().getDoubleExtra("X", 0.0);
        mapY = getIntent().getDoubleExtra("Y", 0.0);
        if (road != null) {
            String roadTypeName = RoadTypeHelper.toPersianRoadType(road.highway);
            subtitleText.setText(road.name);
            if (road.hasName(this)) {
                // Masks off the alpha byte and prints the remaining RGB as six hex digits for the
                // HTML string, e.g. 0xFF1E88E5 becomes "#1E88E5". Locale.ENGLISH keeps the digits
                // ASCII.
                String color = String.format(Locale.ENGLISH, "#%06X", (0xFFFFFF & getResources().getColor(R.color.theme_color)));
                String msg = getString(R.string.report_road_error_invalid_name, color, road.name);
                nameText.setHtml(msg);
            } else {
                nameText.setText(R.string.report_road_error_no_name);
            }
            publicText.setText(getString(R.string.report_road_error_not_public, roadTypeName));
            closeText.setText(getString(R.string.report_road_error_close, roadTypeName));
            limitText.setText(getString(R.string.report_road_error_limit, roadTypeName));
            shapeText.setText(getString(R.string.report_road_error_shape, roadTypeName));
            boolean isResidential = RoadTypeHelper.isResidential(road.highway);
            uturnLayout.setVisibility(isResidential ? View.VISIBLE : View.GONE);
            // Only a road whose oneway value is exactly 0 gets this direction wording; null or any
            // other value keeps the layout text.
            if (road.oneway != null && road.oneway == 0) {
                directionText.setText(getString(R.string.report_road_error_direction_oneway, roadTypeName));
            }
        }
    }

    /**
     * Looks up every view, sets the starting hidden state of the optional inputs, then attaches
     * listeners before the close row is hidden.
     */
    private void bindViews() {
        sendText = (TextView) findViewById(R.id.tvSend);
        nameInput = (EditText) findViewById(R.id.etName);
        nameText = (HtmlTextView) findViewById(R.id.tvName);
        shapeText = (TextView) findViewById(R.id.tvShape);
        publicText = (TextView) findViewById(R.id.tvPublic);
        closeText = (TextView) findViewById(R.id.tvClose);
        limitText = (TextView) findViewById(R.id.tvLimit);
        directionText = (TextView) findViewById(R.id.tvDirection);
        subtitleText = (TextView) findViewById(R.id.tvSubtitle);
        descriptionInput = (EditText) findViewById(R.id.etDescription);

        oneWayRadio = (RadioButton) findViewById(R.id.rbOneWay);
        twoWayRadio = (RadioButton) findViewById(R.id.rbTwoWay);

        shapeCheckBox = (CheckBox) findViewById(R.id.chkShape);
        directionCheckBox = (CheckBox) findViewById(R.id.chkDirection);
        publicCheckBox = (CheckBox) findViewById(R.id.chkPublic);
        closeCheckBox = (CheckBox) findViewById(R.id.chkClose);
        limitCheckBox = (CheckBox) findViewById(R.id.chkLimit);
        uturnCheckBox = (CheckBox) findViewById(R.id.chkUturn);
        nameCheckBox = (CheckBox) findViewById(R.id.chkName);

        directionOptions = findViewById(R.id.llDirectionOptions);
        limitOptions = findViewById(R.id.llLimitOptions);
        uturnLayout = findViewById(R.id.llUturn);
        View closeLayout = findViewById(R.id.llClose);

        // The name field, direction options and limit options start hidden and are shown only
        // through onCheckedChanged.
        nameInput.setVisibility(View.GONE);
        directionOptions.setVisibility(View.GONE);
        limitOptions.setVisibility(View.GONE);

        underConstructionRadio = (RadioButton) findViewById(R.id.rbUnderConstruction);
        asphaltRadio = (RadioButton) findViewById(R.id.rbAsphalt);
        excavationRadio = (RadioButton) findViewById(R.id.rbExcavation);
        etcRadio = (RadioButton) findViewById(R.id.rbEtc);
        closeButton = (ImageButton) findViewById(R.id.ibClose);

        FontManager.applyFont(this);
        ((TextView) findViewById(R.id.tvClose)).setTextColor(Color.parseColor("#939393"));
        // Tints the send label's first compound drawable, which must exist or this throws.
        // mutate() gives this view its own drawable state, so the tint does not spread to other
        // uses of the same resource.
        sendText.getCompoundDrawables()[0].mutate().setColorFilter
                (getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);

        bindListeners();
        // Hidden after listeners are attached; nothing in this class shows it again.
        closeLayout.setVisibility(View.GONE);

        // Moving focus off the description and onto a checkbox, together with the hidden
        // soft-input mode, keeps the keyboard closed when the screen opens.
        descriptionInput.clearFocus();

        nameCheckBox.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * All check and radio changes are routed to onCheckedChanged. shapeCheckBox gets no listener,
     * so it is only read when the report is sent.
     */
    private void bindListeners() {
        sendText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { sendReport(); }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        nameCheckBox.setOnCheckedChangeListener(this);
        directionCheckBox.setOnCheckedChangeListener(this);
        limitCheckBox.setOnCheckedChangeListener(this);
        closeCheckBox.setOnCheckedChangeListener(this);
        publicCheckBox.setOnCheckedChangeListener(this);

        oneWayRadio.setOnCheckedChangeListener(this);
        twoWayRadio.setOnCheckedChangeListener(this);

        underConstructionRadio.setOnCheckedChangeListener(this);
        asphaltRadio.setOnCheckedChangeListener(this);
        excavationRadio.setOnCheckedChangeListener(this);
        etcRadio.setOnCheckedChangeListener(this);

        uturnCheckBox.setOnCheckedChangeListener(this);
    }

    /**
     * Passes when at least one of the seven checkboxes is ticked or the description is non-empty;
     * a description alone is enough.
     */
    private boolean checkValidation() {
        if (!nameCheckBox.isChecked() && !directionCheckBox.isChecked() && !publicCheckBox.isChecked()
                && !closeCheckBox.isChecked() && !limitCheckBox.isChecked() && !shapeCheckBox.isChecked()
                && !uturnCheckBox.isChecked() && descriptionInput.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.please_select_one_item, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void sendReport() {
        if (checkValidation()) {
            // Without a stored user the report is not built. RegistrationDialog gets a callback
            // that reruns sendReport, which validates again against the form as it is then.
            if (ProfileManager.hasStoredUser(getBaseContext())) {
                RoadError roadError = new RoadError();
                if (road != null) roadError.roadId = road.id;

                // The boolean flags mirror the checkboxes directly. newName is filled only when
                // the name box is ticked.
                roadError.invalidName = nameCheckBox.isChecked();
                roadError.shapeError = shapeCheckBox.isChecked();
                roadError.closed = closeCheckBox.isChecked();
                roadError.roadPublic = publicCheckBox.isChecked();
                roadError.uturn = uturnCheckBox.isChecked();
                roadError.description = descriptionInput.getText().toString();
                roadError.x = mapX;
                roadError.y = mapY;

                if (nameCheckBox.isChecked()) roadError.newName = nameInput.getText().toString();
                // Direction defaults to Oneway. Only when the road's oneway value is 1 does the
                // radio pair decide: oneWayRadio checked gives WrongOneway, otherwise Twoway.
                if (directionCheckBox.isChecked()) {
                    roadError.directionError = RoadError.DirectionErrorType.Oneway;
                    if (road != null && road.oneway != null && road.oneway == 1) {
                        if (oneWayRadio.isChecked())
                            roadError.directionError = RoadError.DirectionErrorType.WrongOneway;
                        else roadError.directionError = RoadError.DirectionErrorType.Twoway;
                    }
                }
                // The value is None unless limited access is ticked. The radios are tested in the
                // order under construction, excavation, asphalt, other, and if none is checked the
                // value stays None.
                roadError.limitAccessError = RoadError.LimitAccessErrorType.None;
                if (limitCheckBox.isChecked()) {
                    if (underConstructionRadio.isChecked())
                        roadError.limitAccessError = RoadError.LimitAccessErrorType.UnderConstruction;
                    else if (excavationRadio.isChecked())
                        roadError.limitAccessError = RoadError.LimitAccessErrorType.Excavation;
                    else if (asphaltRadio.isChecked())
                        roadError.limitAccessError = RoadError.LimitAccessErrorType.Asphalt;
                    else if (etcRadio.isChecked())
                        roadError.limitAccessError = RoadError.LimitAccessErrorType.Etc;
                }

                // The report is queued with JobManager, then the activity closes. The toast names
                // the road type, or uses an empty string when no road was passed.
                JobManager.getInstance(getBaseContext()).roadErrorJob(roadError);
                Toast.makeText(this, getString(R.string.report_road_error_sent
                        , road != null ? RoadTypeHelper.toPersianRoadType(road.highway) : ""), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                new RegistrationDialog(ErrorRoadReportActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        sendReport();
                    }
                }).show();
            }
        }
    }

    /**
     * Set while onCheckedChanged runs. The setChecked calls made inside it fire this same listener
     * again, and this flag makes them return at once instead of recursing.
     */
    private boolean isUpdating = false;
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isUpdating) return;
        isUpdating = true;

        // Nested callbacks are ignored, so each case updates every dependent view itself rather
        // than relying on the listener for the boxes it changes.
        switch (buttonView.getId()) {
            // Limited access and closed exclude each other. Ticking limit also resets the reason
            // radios to asphalt.
            case R.id.chkLimit:
                if (isChecked) {
                    closeCheckBox.setChecked(false);
                    asphaltRadio.setChecked(true);
                    underConstructionRadio.setChecked(false);
                    excavationRadio.setChecked(false);
                    etcRadio.setChecked(false);
                }
                limitOptions.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                break;
            case R.id.chkDirection:
                // The direction options appear only for roads whose oneway value is 1; for any
                // other road the box is a plain flag.
                if (road != null && road.oneway != null && road.oneway == 1) {
                    directionOptions.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    if (isChecked) {
                        oneWayRadio.setChecked(true);
                        twoWayRadio.setChecked(false);
                    }
                }
                break;
            case R.id.chkClose:
                if (isChecked) {
                    limitCheckBox.setChecked(false);
                    limitOptions.setVisibility(View.GONE);
                }
                break;
            case R.id.rbEtc:
            case R.id.rbUnderConstruction:
            case R.id.rbAsphalt:
            case R.id.rbExcavation:
                // Hand-made single choice: each radio is set to (is this the clicked radio) ==
                // isChecked. Checking rbAsphalt gives asphalt true and the other three false;
                // unchecking it gives asphalt false and the other three true.
                underConstructionRadio.setChecked((R.id.rbUnderConstruction == buttonView.getId()) == isChecked);
                asphaltRadio.setChecked((R.id.rbAsphalt == buttonView.getId()) == isChecked);
                excavationRadio.setChecked((R.id.rbExcavation == buttonView.getId()) == isChecked);
                etcRadio.setChecked((R.id.rbEtc == buttonView.getId()) == isChecked);
                break;
            case R.id.rbOneWay:
            case R.id.rbTwoWay:
                // The same rule applied to the two direction radios, so exactly one of them is
                // checked after any change.
                oneWayRadio.setChecked((R.id.rbOneWay == buttonView.getId()) == isChecked);
                twoWayRadio.setChecked((R.id.rbTwoWay == buttonView.getId()) == isChecked);
                break;
            case R.id.chkName:
                toggleNameInput(isChecked);
                break;
            case R.id.chkUturn:
                // show is false while the U-turn box is ticked, and the other six boxes are then
                // cleared and disabled. Unticking re-enables them without restoring their earlier
                // state.
                boolean show = !uturnCheckBox.isChecked();

                if (!show) {
                    nameCheckBox.setChecked(false);
                    shapeCheckBox.setChecked(false);
                    directionCheckBox.setChecked(false);
                    publicCheckBox.setChecked(false);
                    closeCheckBox.setChecked(false);
                    limitCheckBox.setChecked(false);
                }
                nameCheckBox.setEnabled(show);
                shapeCheckBox.setEnabled(show);
                directionCheckBox.setEnabled(show);
                publicCheckBox.setEnabled(show);
                closeCheckBox.setEnabled(show);
                limitCheckBox.setEnabled(show);

                // Hidden directly because the setChecked(false) calls above do not reach their own
                // cases while isUpdating is set.
                limitOptions.setVisibility(View.GONE);
                directionOptions.setVisibility(View.GONE);
                toggleNameInput(false);
                break;
        }

        isUpdating = false;
    }

    /**
     * Shows or hides the new-name field and rebuilds the name label. When shown, the field is
     * prefilled with the current name, and the label uses red with <b> swapped for <strike>, so
     * the old name appears struck through. The keyboard opens only if the field actually took
     * focus. When hidden, the field is cleared, the keyboard is closed and the theme-coloured
     * label is restored.
     */
    private void toggleNameInput(boolean isChecked) {
        nameInput.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Fallback for a road without a name: the label's current plain text is passed back
        // through setHtml.
        String html = nameText.getText().toString();
        if (isChecked) {
            if (road != null && road.hasName(this)) {
                nameInput.setText(road.name);
                html = getString(R.string.report_road_error_invalid_name, "red", road.name)
                        .replace("<b>", "<strike>").replace("</b>", "</strike>");
            } else
                nameInput.setText("");
            if (nameInput.requestFocus())
                imm.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
        } else {
            nameInput.setText("");
            imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
            String color = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.theme_color)));
            if (road != null && road.hasName(this))
                html = getString(R.string.report_road_error_invalid_name, color, road.name);
        }
        nameText.setHtml(html);
    }
}
