/*
 * Runs a contact form that sends a subject, an email and a comment to the server through
 * ApiClient. onCreate binds the views first and then fills the form, because the toolbar, the
 * typeface and the edit fields used while filling are set in bindViews. The last entry of the
 * comment_type array is a placeholder subject: the spinner selects it by default, SubjectAdapter
 * leaves it out of the dropdown, and submitForm refuses to send while it is selected. Validation
 * and parameter building run on the UI thread. The request runs on a worker thread, and each
 * listener posts its view updates back with runOnUiThread.
 */
package org.zenvevex.neshan.activities.drawers;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.tools.net.ApiClient;
import org.zenvevex.neshan.util.StringUtils;

public class ContactUsActivity extends AppCompatActivity {

    private Spinner subjectSpinner;
    private EditText emailEdit;
    private EditText commentEdit;

    private ProgressBar progressBar;

    private Toolbar toolbar;

    /**
     * Loaded once in bindViews from the font_path asset and shared by the toolbar title, both edit
     * fields and every spinner row.
     */
    private Typeface typeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        // Must come before populateForm, which reads toolbar, typeface and the edit fields set
        // here.
        bindViews();
        populateForm();
    }

    private void populateForm() {

        setupToolbar();

        // Built on the activity, so rows inflate with this screen's context and can reach the
        // outer typeface field.
        SubjectAdapter adapter = new SubjectAdapter(this);

        String[] commentTypes = getResources().getStringArray(R.array.comment_type);
        ArrayList<String> commentTypeList = new ArrayList<String>(Arrays.asList(commentTypes));

        adapter.addAll(commentTypeList);

        // The selection below points past what getCount reports: with four subjects, index 3 is
        // selected but only indices 0 to 2 show in the dropdown.
        subjectSpinner.setAdapter(adapter);

        // set spinner default selected item.
        subjectSpinner.setSelection(getResources().getStringArray(R.array.comment_type).length - 1);

        UserProfile userProfile = UserProfile.getInstance(getBaseContext());
        // Pre-fills the email only when the profile holds a non-empty address; otherwise the field
        // is left as the layout defines it.
        if ((userProfile != null) && (userProfile.getEmail().length() > 0)) {
            emailEdit.setText(userProfile.getEmail());
        }

    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            // The toolbar exposes no setter for its title font, so its private title TextView is
            // read by reflection. Any failure here, including a missing field or a null view, is
            // printed and the title keeps its default style.
            Field titleField = toolbar.getClass().getDeclaredField("mTitleTextView");
            titleField.setAccessible(true);
            TextView actionBarTitleView = (TextView) titleField.get(toolbar);
            actionBarTitleView.setTypeface(typeface);
            actionBarTitleView.setTextSize(getResources().getInteger(R.integer.action_title));
        } catch (Exception e) {
            e.printStackTrace();
        }
        emailEdit.setTypeface(typeface);
        commentEdit.setTypeface(typeface);
    }


    /**
     * creating option menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact_us, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home behaves like Back and is consumed here. Send starts submission and then still falls
        // through to the default handling.
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_send:
                submitForm();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Checks run in a fixed order: connectivity, subject, email present, email format, comment
     * present. The first check that fails shows its toast and stops, so nothing is sent. Example
     * with four subjects: position 3 gives 3 < 3 false, so subject_not_valid is shown.
     */
    private void submitForm() {

        if (AppHelper.isPingOnline(this)) {
            if (subjectSpinner.getSelectedItemPosition() < getResources().getStringArray(R.array.comment_type).length - 1) {
                if (emailEdit.getText().toString().length() > 0) {
                    if (StringUtils.isValidEmail(emailEdit.getText().toString())) {
                        if (commentEdit.getText().toString().length() > 0) {
                            // Made visible before the thread starts. Both the success and the
                            // error paths hide it again.
                            progressBar.setVisibility(View.VISIBLE);
                            // Built here on the UI thread because it reads the spinner and edit
                            // fields. The worker thread gets only the finished map.
                            final Map<String, String> requestParams = buildRequestParams();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    sendRequest(requestParams);
                                }
                            }).start();
                        } else {
                            Toast.makeText(getBaseContext(), R.string.comment_not_valid, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.email_format_error), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getBaseContext(), R.string.email_not_insert, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getBaseContext(), R.string.subject_not_valid, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getBaseContext(), R.string.no_ping, Toast.LENGTH_SHORT).show();
        }
    }

    private void bindViews() {
        subjectSpinner = (Spinner) findViewById(R.id.spSubject);
        emailEdit = (EditText) findViewById(R.id.etEmail);
        commentEdit = (EditText) findViewById(R.id.etComment);
        // The toolbar and progress bar ids come from the com.onesignal R class, not the app's own
        // R.
        toolbar = (Toolbar) findViewById(com.onesignal.R.id.toolbar);
        toolbar.setTitle(R.string.contactUs);
        progressBar = (ProgressBar) findViewById(com.onesignal.R.id.progressBar);
        typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));
    }

    /**
     * Called on the worker thread. Neither listener touches views directly; each wraps its work in
     * a Runnable for runOnUiThread.
     */
    private void sendRequest(Map<String, String> requestParams) {
        ApiClient.getJson(requestParams, new ApiClient.ResponseListener() {
            @Override
            public void onResponse(Object returnData) {
                handleResponse((JSONObject) returnData);
            }

            public void handleResponse(JSONObject jsonResponse) {
                class ResponseRunnable implements Runnable {
                    private JSONObject response;

                    ResponseRunnable(JSONObject jsonObject) {
                        response = jsonObject;
                    }

                    @Override
                    public void run() {
                        // Expects res.data.message and res.data.accepted. If parsing fails, the
                        // toast shows an empty message, the spinner hides and the form stays open.
                        String message = null;
                        boolean sendSuccess = false;
                        try {
                            JSONObject serverDataObject = response.getJSONObject("res").getJSONObject("data");
                            message = serverDataObject.getString("message");
                            int accepted = serverDataObject.getInt("accepted");
                            // Only accepted equal to 1 counts as success and closes the activity.
                            // Any other value keeps the form so the user can retry.
                            sendSuccess = accepted == 1;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (message == null) {
                            message = "";
                        }
                        Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.INVISIBLE);
                        if (sendSuccess) {
                            finish();
                        }
                    }
                }
                runOnUiThread(new ResponseRunnable(jsonResponse));
            }
        }, new ApiClient.ErrorListener() {
            @Override
            public void onErrorResponse(final Exception e) {
                class ErrorRunnable implements Runnable {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                        Toast.makeText(getBaseContext(), R.string.send_data_error, Toast.LENGTH_SHORT).show();
                        // The exception is captured as final, so the UI-thread Runnable can log
                        // its message after the callback returns.
                        Log.e("Volley error:", "" + e.getMessage());
                    }
                }

                runOnUiThread(new ErrorRunnable());
            }
        });

    }

    private Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "contactus");
        params.put("resName", "res");
        params.put("uuid", AppHelper.getLoginToken(this));
        // Sends the subject's text from the array at the selected index, not the index itself.
        params.put("subject", getResources().getStringArray(R.array.comment_type)[subjectSpinner.getSelectedItemPosition()]);
        params.put("email", emailEdit.getText().toString());
        params.put("comment", commentEdit.getText().toString());
        return params;
    }


    /**
     * Makes the dropdown and the closed spinner use the same row layout and app font, and hides
     * the trailing placeholder subject.
     */
    private class SubjectAdapter extends ArrayAdapter<String> {

        public SubjectAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Returns the same view for the open list as for the closed spinner, so both look
            // alike.
            return getView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The typeface is set only when a row is first inflated. A recycled row already
                // carries it, so only the text is updated below.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_add_point_category, null);
                TextView text = (TextView) convertView.findViewById(R.id.simple_list_item_text);
                text.setTypeface(typeface);
            }
            TextView text = (TextView) convertView.findViewById(R.id.simple_list_item_text);
            String subject = getItem(position);
            text.setText(subject);

            return convertView;
        }

        // the last item is the placeholder subject and is hidden from the list
        @Override
        public int getCount() {
            return super.getCount() - 1;
        }
    }
}
