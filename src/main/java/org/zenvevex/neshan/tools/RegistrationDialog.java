/*
 * Shows a modal name-entry dialog that either registers the user under the typed name or sends
 * them to the login screen. The constructor builds, tints and wires the whole layout, and show()
 * must then be called to display it. Every handler reads the "ping_state" value in the "NESHAN"
 * preferences. Only when it equals "online" does the login button open the login screen and a
 * registration run the queued jobs. A registration saves the name into the profile, queues a
 * registration job, closes the dialog and then posts the optional callback given to the
 * constructor.
 */
package org.zenvevex.neshan.tools;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.data.sender.JobManager;
import org.zenvevex.neshan.handler.IntentLauncher;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.util.FontManager;

public class RegistrationDialog {
    private Dialog dialog;
    private Activity activity;
    /**
     * Posted through a Handler once a registration finishes; when null, nothing is run.
     */
    private Runnable callback;
    /**
     * Read again on each click rather than cached as a flag, so a ping state stored after the
     * dialog opened is seen on the next click.
     */
    private SharedPreferences preferences;

    /**
     * Builds the whole dialog up front; nothing is displayed until show() is called.
     */
    public RegistrationDialog(final Activity activity, Runnable callback) {
        this.activity = activity;
        this.callback = callback;
        dialog = new Dialog(activity);
        Window window = dialog.getWindow();
        if (window != null) {
            // The title feature must be requested before setContentView below, because Android
            // rejects feature requests once content is set; the transparent window background
            // leaves only the layout's own background drawn.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The back button can close the dialog, but a tap outside it cannot.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_registeration);
        LinearLayout llBase = (LinearLayout) dialog.findViewById(R.id.llBase);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        ImageButton ibClose = (ImageButton) dialog.findViewById(R.id.ibClose);
        final EditText etName = (EditText) dialog.findViewById(R.id.etName);
        TextView tvSubmit = (TextView) dialog.findViewById(R.id.tvSubmit);
        final TextView tvLogin = (TextView) dialog.findViewById(R.id.tvLogin);
        final TextView tvNetError = (TextView) dialog.findViewById(R.id.tvNetError);
        FontManager.applyFontToViews(activity, llBase);
        tvSubmit.getBackground().setColorFilter(activity.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        tvLogin.getBackground().setColorFilter(activity.getResources().getColor(R.color.other_action), PorterDuff.Mode.SRC_ATOP);
        // mutate() gives each drawable its own state, so the tint does not spread to other views
        // that load the same resource.
        ibClose.getDrawable().mutate().setColorFilter(activity.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        // Index 2 of getCompoundDrawables() is the right-hand drawable, so the layout must give
        // both the title and the error text one.
        tvTitle.getCompoundDrawables()[2].mutate().setColorFilter(activity.getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        tvNetError.getCompoundDrawables()[2].mutate().setColorFilter(activity.getResources().getColor(R.color.error), PorterDuff.Mode.SRC_ATOP);
        preferences = activity.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
        // A missing key falls back to a value that is not "online", so the dialog then starts
        // offline, with the error text shown and the login button grayed.
        if (!preferences.getString("ping_state", "").equals("online")) {
            tvNetError.setVisibility(View.VISIBLE);
            tvLogin.setBackgroundColor(activity.getResources().getColor(R.color.gray));
        }
        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tvSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit and the keyboard Done action both go through register, so they validate
                // and behave the same way.
                register(etName.getText().toString());
            }
        });
        etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    register(etName.getText().toString());
                }
                // Returning false leaves the action unconsumed, so the editor still runs its
                // default Done handling.
                return false;
            }
        });
        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A login click has three outcomes. Online, it opens login and closes the dialog.
                // Offline with the error hidden, it shows the error and starts a ping. Offline
                // with the error already shown, it starts another ping and checks the stored state
                // again.
                if (preferences.getString("ping_state", "").equals("online")) {
                    IntentLauncher.openLogin(activity);
                    dialog.dismiss();
                } else {
                    if (!tvNetError.isShown()) {
                        tvNetError.setVisibility(View.VISIBLE);
                        tvLogin.setBackgroundColor(activity.getResources().getColor(R.color.gray));
                        IntentLauncher.startPingService(activity);
                    } else {
                        IntentLauncher.startPingService(activity);
                        // The state is read right after the ping service is started; if it is
                        // still not "online", a toast appears and the user can click again.
                        if (!preferences.getString("ping_state", "").equals("online")) {
                            Toast.makeText(activity, activity.getResources().getString(R.string.no_ping), Toast.LENGTH_LONG).show();
                        } else {
                            tvNetError.setVisibility(View.GONE);
                            tvLogin.setBackgroundColor(activity.getResources().getColor(R.color.other_action));
                        }
                    }
                }
            }
        });
        // Tapping the error text retries the ping; once the stored state reads "online", the error
        // hides itself and the login button gets its normal color back.
        tvNetError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentLauncher.startPingService(activity);
                if (!preferences.getString("ping_state", "").equals("online")) {
                    Toast.makeText(activity, activity.getResources().getString(R.string.no_ping), Toast.LENGTH_LONG).show();
                } else {
                    tvNetError.setVisibility(View.GONE);
                    tvLogin.setBackgroundColor(activity.getResources().getColor(R.color.other_action));
                }
            }
        });
    }

    /**
     * Rejects text that is blank after trimming: "   " shows a toast and keeps the dialog open,
     * while " ab " is accepted and saved untrimmed. Otherwise the name is stored in the profile, a
     * registration job is queued and the dialog closes before the online check decides when the
     * callback runs.
     */
    private void register(String text) {
        if (text.trim().length() > 0) {
            UserProfile userProfile = UserProfile.getInstance(activity);
            userProfile.setFullName(text);
            userProfile.saveProfile();
            JobManager.getInstance(activity).registerJob(text);
            dialog.dismiss();
            // When online, the queued jobs run at once and a progress dialog that cannot be
            // cancelled blocks input. When offline, the job stays queued and the callback is
            // posted right away.
            if (preferences.getString("ping_state", "").equals("online")) {
                JobManager.getInstance(activity).executeAll();
                final ProgressDialog progress = new ProgressDialog(activity);
                progress.setTitle(activity.getString(R.string.login_wait));
                progress.setCancelable(false);
                progress.setCanceledOnTouchOutside(false);
                progress.show();
                // new Handler() binds to the looper of the thread running register, which is the
                // UI thread here because the callers are click listeners. The progress dialog
                // closes after a fixed 10 * 1000 = 10000 ms without looking at the jobs' results.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progress.cancel();
                        if (callback != null)
                            new Handler().post(callback);
                    }
                }, 10 * 1000);
            } else if (callback != null)
                new Handler().post(callback);
        } else {
            Toast.makeText(activity, activity.getString(R.string.register_dialog_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Can be called any time after construction, because the dialog is fully built by then.
     */
    public void show() {
        dialog.show();
    }
}
