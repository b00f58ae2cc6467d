/*
 * Builds and shows a dialog from the dialog_base layout with the light typeface on its texts. The
 * title, input field, checkbox row and left button appear only when supplied, and the right button
 * is set in every case. A button click copies the dialog, the typed text and the check state into
 * that button's DialogAction and posts it to a Handler. The dialog is not dismissed by the click
 * itself. Dismissing the dialog posts dismissAction when one is given.
 */
package org.zenvevex.neshan.handler;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.util.FontManager;
import org.zenvevex.neshan.util.StringUtils;

/**
 * <p>
 * OptionDialog is a utility class for creating a custom dialog
 */
public class OptionDialog {
    public OptionDialog(Activity activity, String title, String message, String inputHint, String checkHint, DialogButton leftButton, DialogButton rightButton, Runnable dismissAction) {
        final Dialog dialog = new Dialog(activity);
        Window window = dialog.getWindow();
        // requestFeature has to run before setContentView, which is why the window is set up
        // first; the transparent background lets the layout draw its own shape.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_base);

        final TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        final TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
        final TextView tvCheck = (TextView) dialog.findViewById(R.id.tv1);
        TextView tvLeft = (TextView) dialog.findViewById(R.id.tvLeft);
        TextView tvRight = (TextView) dialog.findViewById(R.id.tvRight);
        final AppCompatEditText etInput = (AppCompatEditText) dialog.findViewById(R.id.etInput);
        RelativeLayout rlChecked = (RelativeLayout) dialog.findViewById(R.id.rlChecked);
        final AppCompatCheckBox chk1 = (AppCompatCheckBox) dialog.findViewById(R.id.chk1);

        tvTitle.setTypeface(FontManager.getInstance(activity).getLightTypeface());
        tvMessage.setTypeface(FontManager.getInstance(activity).getLightTypeface());
        tvCheck.setTypeface(FontManager.getInstance(activity).getLightTypeface());
        tvLeft.setTypeface(FontManager.getInstance(activity).getLightTypeface());
        tvRight.setTypeface(FontManager.getInstance(activity).getLightTypeface());
        etInput.setTypeface(FontManager.getInstance(activity).getLightTypeface());

        // Each optional part is made visible only when supplied and otherwise keeps the visibility
        // set in dialog_base.
        if (StringUtils.hasText(title)) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        }

        tvMessage.setText(message);
        if (StringUtils.hasText(inputHint)) {
            etInput.setVisibility(View.VISIBLE);
            etInput.setHint(inputHint);
        }

        if (StringUtils.hasText(checkHint)) {
            rlChecked.setVisibility(View.VISIBLE);
            tvCheck.setText(checkHint);
        }
        if (leftButton != null) {
            tvLeft.setVisibility(View.VISIBLE);
            tvLeft.setText(leftButton.getText());
            // The button's color is a color resource id, resolved here to an actual color.
            tvLeft.setTextColor(activity.getResources().getColor(leftButton.getColor()));
            tvLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogAction leftAction = leftButton.getAction();
                    // The same DialogAction object is refilled on every click before it runs, so
                    // it always sees the current text and check state.
                    leftAction.setDialog(dialog);
                    leftAction.setText(etInput.getText().toString());
                    leftAction.setChecked(chk1.isChecked());
                    // The Handler posts to this thread's looper, so the action runs after click
                    // handling returns; the action reaches the dialog through getDialog if it
                    // needs to close it.
                    new Handler().post(leftAction);
                }
            });
        }
        // rightButton is required: unlike leftButton, it is used without a null check.
        tvRight.setText(rightButton.getText());
        tvRight.setTextColor(activity.getResources().getColor(rightButton.getColor()));
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as for the left button, but with the right button's action.
                DialogAction leftAction = rightButton.getAction();
                leftAction.setDialog(dialog);
                leftAction.setText(etInput.getText().toString());
                leftAction.setChecked(chk1.isChecked());
                new Handler().post(leftAction);
            }
        });

        // Tapping anywhere on the checkbox row flips the checkbox.
        rlChecked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chk1.setChecked(!chk1.isChecked());
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cancelling by back or by a touch outside also ends in dismissal, so
                // dismissAction runs on those paths too.
                if (dismissAction != null) {
                    new Handler().post(dismissAction);
                }
            }
        });

        dialog.show();
    }

    /**
     * Base Runnable that the buttons run. run does nothing here, so callers subclass it and read
     * getText, isChecked and getDialog inside their run.
     */
    public static class DialogAction implements Runnable {

        private Dialog dialog = null;
        /**
         * Empty text and false hold until a click copies the dialog's state in.
         */
        private String text = "";
        private boolean checked = false;

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public boolean isChecked() {
            return checked;
        }

        public Dialog getDialog() {
            return dialog;
        }

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        @Override
        public void run() {
        }
    }

    public static class DialogButton {
        private String text;
        private int color;
        private DialogAction action;

        public DialogButton(String text, DialogAction action) {
            this.text = text;
            // Without a color argument, the button uses the R.color.text resource.
            this.color = R.color.text;
            this.action = action;
        }

        public DialogButton(String text, int color, DialogAction action) {
            this.text = text;
            this.color = color;
            this.action = action;
        }

        public String getText() {
            return text;
        }

        public int getColor() {
            return color;
        }

        public DialogAction getAction() {
            return action;
        }
    }
}
