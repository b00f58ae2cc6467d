/*
 * Shows a player profile screen, either the signed-in user's own profile or another player's
 * profile passed in as JSON through the intent extra "player_data". onCreate only stores that
 * extra. Each onResume calls initViews, which rebuilds the whole layout, picks the data source,
 * parses the JSON when present and hands the result to bindProfile to fill the texts, medal,
 * buttons and badge grid. The fields ownProfile and loadedFromServer change only on the JSON path,
 * and they decide which floating buttons stay visible. Tapping the avatar opens a larger avatar
 * dialog, and the report button sends a report request through ApiClient from a background thread.
 */
package org.zenvevex.neshan.activities.drawers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.adapter.popup.BadgeAdapter;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.fragments.drawers.RightDrawerFragment4;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.handler.IntentLauncher;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.tools.net.ApiClient;
import org.zenvevex.neshan.util.AvatarUploader;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Starts true and is set to false only when initViews takes the player-JSON path; read through
     * isOwnProfile.
     */
    private boolean ownProfile = true;

    /**
     * Raw JSON from the intent extra; null means the local user's profile from
     * UserProfile.getInstance is shown instead.
     */
    private String playerData;


    private FloatingActionButton editFloatingActionButton;
    private FloatingActionButton reportFloatingActionButton;
    private FloatingActionButton showFloatingActionButton;

    private ImageView medalImageView;
    private RecyclerView recyclerView;
    private UserProfile profileData;
    private TextView fullNameTextView;
    private TextView levelTextView;
    private TextView pointTextView;

    private TextView pointValidTextView;
    private Typeface typeface;

    /**
     * Set together with ownProfile = false; while it stays false the report button is hidden.
     */
    private boolean loadedFromServer = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Parsing is deferred to initViews, which runs in onResume after this.
        playerData = getIntent().getStringExtra("player_data");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // initViews calls setContentView, so the view tree, listeners and badge adapter are
        // recreated on every resume, for example after returning from the login screen opened by
        // the edit button, and the local profile is read again from UserProfile.getInstance.
        initViews();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews() {
        // Loaded first because every setTypeface call below, and later the report dialog, uses
        // this field.
        typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));
        // Must run before any findViewById call, since those look up views in this layout.
        setContentView(R.layout.activity_profile);
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);
        ImageView profileImageView = findViewById(R.id.profileImageView);

        medalImageView = findViewById(R.id.medalImageView);
        fullNameTextView = findViewById(R.id.fullNameTextView);
        levelTextView = findViewById(R.id.levelTextView);
        pointTextView = findViewById(R.id.pointTextView);
        TextView pointLabelTextView = findViewById(R.id.pointLabelTextView);

        pointValidTextView = findViewById(R.id.pointValidTextView);
        TextView pointValidLabelTextView = findViewById(R.id.pointValidLabelTextView);

        editFloatingActionButton = findViewById(R.id.editFloatingActionButton);
        reportFloatingActionButton = findViewById(R.id.reportFloatingActionButton);
        showFloatingActionButton = findViewById(R.id.showFloatingActionButton);

        recyclerView = findViewById(R.id.recyclerView);

        // Edit and show buttons use the theme tint, while the report button uses the deny color.
        editFloatingActionButton.setBackgroundTintList(getResources().getColorStateList(R.color.theme_color));
        reportFloatingActionButton.setBackgroundTintList(getResources().getColorStateList(R.color.deny_button));
        showFloatingActionButton.setBackgroundTintList(getResources().getColorStateList(R.color.theme_color));


        // With the collapsing layout's own title off, the Toolbar title set below is the one
        // shown.
        collapsingToolbarLayout.setTitleEnabled(false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.profile);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            // Reads the Toolbar's private mTitleTextView by reflection to apply the custom font
            // and size; if the field is absent or inaccessible the exception is only printed and
            // the default title styling stays.
            Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            TextView titleTextView = (TextView) f.get(toolbar);
            titleTextView.setTypeface(typeface);
            titleTextView.setTextSize(getResources().getInteger(R.integer.action_title));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        fullNameTextView.setTypeface(typeface);
        levelTextView.setTypeface(typeface);
        pointTextView.setTypeface(typeface);
        pointLabelTextView.setTypeface(typeface);
        pointValidTextView.setTypeface(typeface);
        pointValidLabelTextView.setTypeface(typeface);

        // Badges are laid out three per row.
        recyclerView.setLayoutManager(new GridLayoutManager(ProfileActivity.this, 3));

        // No extra means the local user's own profile; otherwise the passed JSON is parsed as
        // another player's profile.
        if (playerData == null) {
            profileData = UserProfile.getInstance(this);
        } else {
            loadedFromServer = true;
            ownProfile = false;
            profileData = parseProfile(playerData);
            // On a parse failure the activity closes and returns here, so profileData is never
            // null when it reaches loadAvatar or bindProfile.
            if (profileData == null) {
                Toast.makeText(this, R.string.profile_server_error, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // Other players' profiles cannot be edited, so the edit button is removed.
            editFloatingActionButton.setVisibility(View.GONE);
        }


        AvatarUploader.loadAvatar(this, profileImageView, profileData.getPlayerId(), R.drawable.ic_avatar);
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAvatarDialog();
            }
        });

        // Reporting is offered only for profiles that came from JSON, never for the user's own
        // profile.
        if (!loadedFromServer) {
            reportFloatingActionButton.setVisibility(View.GONE);
        }

        // Only made visible when the static flag in RightDrawerFragment4 is set; otherwise the
        // button keeps its layout-defined visibility.
        if (RightDrawerFragment4.easterEggUnlocked) {
            showFloatingActionButton.setVisibility(View.VISIBLE);
        }

        bindProfile(profileData);
    }


    /**
     * Expects {"res":{"data":{...}}} where data holds name, score, user_level, impact, id,
     * points.Validated, an additional array and gender. Any missing key or wrong type throws
     * JSONException, which is printed, and null is returned.
     */
    private UserProfile parseProfile(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONObject resObject = jsonObject.getJSONObject("res");
            JSONObject objectData = resObject.getJSONObject("data");
            UserProfile userProfile = UserProfile.create(this);
            userProfile.setFullName(objectData.getString("name"));
            userProfile.setScore(objectData.getInt("score"));
            userProfile.setLevel(objectData.getInt("user_level"));
            userProfile.setImpact(objectData.getInt("impact"));
            userProfile.setPlayerId(objectData.getInt("id"));

            JSONObject pointObject = objectData.getJSONObject("points");
            userProfile.setValidPoint(pointObject.getInt("Validated"));

            ArrayList<UserProfile.Badge> badges = new ArrayList<>();

            JSONArray additionalArray = objectData.getJSONArray("additional");
            for (int i = 0; i < additionalArray.length(); i++) {
                // fromJson may return null; such entries are skipped, so 5 array items with one
                // null result give 4 badges.
                UserProfile.Badge badge = UserProfile.Badge.fromJson(getBaseContext(), additionalArray.getJSONObject(i), true);
                if (badge != null) {
                    badges.add(badge);
                }
            }
            userProfile.setBadges(badges);

            // Only the exact string "m" maps to MALE; any other value, including uppercase "M",
            // becomes FEMALE.
            if ("m".equals(objectData.getString("gender"))) {
                userProfile.setGender(UserProfile.Gender.MALE);
            } else {
                userProfile.setGender(UserProfile.Gender.FEMALE);
            }


            return userProfile;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fills the views from the given profile and wires the button listeners and the badge adapter;
     * initViews calls it after every view has been looked up.
     */
    private void bindProfile(final UserProfile profile) {
        fullNameTextView.setText(profile.getFullName() );
        levelTextView.setText(profile.getLevelName() );
        pointTextView.setText(String.valueOf(profile.getScore()) );
        pointValidTextView.setText(String.valueOf(profile.getValidPoint()) );
        // Levels 1 to 3 get their medal image; level 0 and any other value hide the medal view.
        // Since the layout is rebuilt on each resume, a hidden medal does not carry over.
        switch (profile.getLevel()) {
            case 0:
                medalImageView.setVisibility(View.GONE);
                break;
            case 1:
                medalImageView.setImageResource(R.drawable.medal_lvl_1);
                break;
            case 2:
                medalImageView.setImageResource(R.drawable.medal_lvl_2);
                break;
            case 3:
                medalImageView.setImageResource(R.drawable.medal_lvl_3);
                break;
            default:
                medalImageView.setVisibility(View.GONE);
        }


        // Opens the login screen; this button is hidden for other players' profiles.
        editFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentLauncher.openLogin(ProfileActivity.this);
            }
        });



        reportFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showReportDialog();
            }
        });

        showFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the profile passed to bindProfile, captured as final, so the id matches the
                // displayed player.
                IntentLauncher.showUserLayer((Context) ProfileActivity.this, profile.getPlayerId());
            }
        });


        BadgeAdapter badgeAdapter = new BadgeAdapter(this, profile.getBadges());

        recyclerView.setAdapter(badgeAdapter);
    }

    /**
     * Returns false only after initViews has taken the JSON path; before the first onResume it
     * returns true even when a player extra was given.
     */
    public boolean isOwnProfile() {
        return ownProfile;
    }


    private void showReportDialog() {
        android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);

        // Inflated with no parent because the AlertDialog builder attaches it through setView.
        View view = inflater.inflate(R.layout.layout_report, null);
        TextView titleTextView = view.findViewById(R.id.reportTitleTextView);
        final EditText descriptionEditText = view.findViewById(R.id.reportDescriptionEditText);
        descriptionEditText.setTypeface(typeface);
        titleTextView.setTypeface(typeface);
        // Single-line text input with the person-name variation.
        descriptionEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        titleTextView.setText(getString(R.string.report_user) + " " + profileData.getFullName());
        b.setView(view);
        // Submitting passes the trimmed text to sendReport on a new thread, so the request starts
        // off the UI thread; an empty description is still sent.
        b.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendReport("" + descriptionEditText.getText().toString().trim());
                    }
                }).start();
            }
        });
        b.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // getButton returns the buttons only once the dialog is shown, so the font is applied
        // after show.
        android.app.AlertDialog alertDialog = b.show();
        alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setTypeface(typeface);
        alertDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).setTypeface(typeface);
    }


    /**
     * The argument is the report text as typed, sent under the "message" parameter; success and
     * failure each show only a Toast.
     */
    private void sendReport(String jsonString) {
        ApiClient.getJsonOnMain(this, buildReportParams(jsonString), new ApiClient.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                // The response is cast but its content is never inspected, so any successful
                // response shows report_sent.
                onReportSent((JSONObject) response);
            }

            public void onReportSent(JSONObject response) {
                Toast.makeText(ProfileActivity.this, getString(R.string.report_sent), Toast.LENGTH_SHORT).show();
            }
        }, new ApiClient.ErrorListener() {
            @Override
            public void onErrorResponse(Exception error) {
                Toast.makeText(ProfileActivity.this, getString(R.string.report_not_sent), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the request parameters: fixed module, method and type values, the reported player's
     * id from profileData, the message, and the stored login token as uuid.
     */
    private Map<String, String> buildReportParams(String jsonString) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "Report");
        params.put("type", "player");
        params.put("id", "" + profileData.getPlayerId());
        params.put("message", jsonString);
        params.put("uuid", AppHelper.getLoginToken(this));

        return params;
    }

    /**
     * Shows the player's avatar in a larger title-less dialog, with a progress bar until an image
     * is present.
     */
    private void showAvatarDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_avatar);
        dialog.setTitle("Title...");

        final ImageView imageView = dialog.findViewById(R.id.bigAvatarImageView);
        final ProgressBar progressBar = dialog.findViewById(R.id.progressBar);
        AvatarUploader.loadAvatar(ProfileActivity.this, imageView, profileData.getPlayerId(), R.drawable.ic_avatar);
        // The progress bar hides on the first layout change where the image view has a drawable;
        // if no drawable is ever set, the bar stays visible.
        imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (imageView.getDrawable() != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        // A transparent window background leaves only the dialog layout's own content visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

}
