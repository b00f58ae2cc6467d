/*
 * Shows a single text message in a bottom sheet: onCreateView inflates the layout, applies the app
 * font, asks the host to hide its menu and fills the text from the "message" argument, and
 * setMessage can replace that text later.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.BaseBottomSheetFragment;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.util.FontManager;

public class MessageFragment extends BaseBottomSheetFragment {
    public static float FIRST_PEEK_HEIGHT = 51;

    private TextView messageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_detail, container, false);

        bindViews(view);
        setupViews(view);
        setMessageFromArgs();
        onCreateExtras();
        if (getActivity() != null && getActivity() instanceof MainActivity2)
            ((MainActivity2) getActivity()).detailRequestPending = false;
        return view;
    }

    private void setMessageFromArgs() {
        // Expects arguments that hold a "message" string; without arguments getArguments returns
        // null and this throws.
        messageView.setText(getArguments().getString("message"));
    }

    private void setupViews(View view) {
        FontManager.applyFontToViews(getActivity(), (ViewGroup) view);
        ((MainActivity2)getActivity()).handleIntent(new Intent("HIDE_MENU"));
    }

    private void onCreateExtras() {

    }

    private void bindViews(View view) {
        messageView = (TextView) view.findViewById(R.id.tvMessage);
    }

    /**
     * Works only after onCreateView has set messageView; before that the field is null.
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }
}
