/*
 * Shows one page of a tour: createView inflates the layout and keeps its image and text views, and
 * initData fills them from the "image" drawable id and the "text" argument.
 */
package org.zenvevex.neshan.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.zenvevex.neshan.core.NeshanFragment;
import org.zenvevex.neshan.karaj.R;

public class TourPageFragment extends NeshanFragment {

    private ImageView imageView;
    private TextView textView;

    @Override
    protected void initViews() {

    }

    @Override
    protected void bindListeners() {

    }

    @Override
    protected void initData() {
        // initData depends on createView having set imageView and textView; a missing "image" key
        // gives resource id 0.
        int drawableId = getArguments().getInt("image");
        imageView.setImageResource(drawableId);

        String text = getArguments().getString("text");
        textView.setText(text);
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.tour_fragment, null);

        imageView = (ImageView) view.findViewById(R.id.iv);
        textView = (TextView) view.findViewById(R.id.tv);

        return view;
    }
}
