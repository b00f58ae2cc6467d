/*
 * Shows a floating message card whose icon and text come from the fragment arguments, with a close
 * button. Closing is handed to MainActivity2.consumeBackPress, so it behaves like a back press.
 */
package org.zenvevex.neshan.fragments.FloatFragment;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.helper.FloatFragment;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.MapIcons;
import org.zenvevex.neshan.util.StringUtils;

public class FloatMessageFragment extends FloatFragment {

    private ImageView icon;
    private TextView messageView;
    private ImageButton closeButton;

    private void onCloseClicked(View view) {
        ((MainActivity2) getActivity()).consumeBackPress();
    }

    @Override
    protected void bindListeners() {
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    @Override
    protected void initData() {
        // A non-empty iconName selects a map icon by name. Otherwise resId gives the image, and
        // colorId names a color resource tinted over it with SRC_ATOP.
        String iconName = getArguments().getString("iconName");
        if (StringUtils.isNotEmpty(iconName))
            icon.setImageDrawable(MapIcons.getIcon(getActivity(), iconName));
        else {
            icon.setImageResource(getArguments().getInt("resId"));
            icon.setColorFilter(getResources().getColor(getArguments().getInt("colorId")), PorterDuff.Mode.SRC_ATOP);
        }
        messageView.setText(getArguments().getString("message"));

    }

    /**
     * Left empty, so no entry animation runs for this card.
     */
    @Override
    protected void initViews() {
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.float_message_fragment, null);

        icon = view.findViewById(R.id.ivIcon);
        messageView = view.findViewById(R.id.tvMessage);
        closeButton = view.findViewById(R.id.ibClose);

        return view;
    }
}
