/*
 * Displays one image in a plain fragment: the integer "imageID" argument is inserted into a fixed
 * image URL path, and the result is loaded into the ImageView through the disk-cache loader.
 */
package org.zenvevex.neshan.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.tools.net.ImageLoaders;

public class ImagePreviewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_image_preview, container, false);

        // A missing key yields 0, which still produces a request for image 0.
        int imageID = getArguments().getInt("imageID");

        ImageView imageView = (ImageView) view.findViewById(R.id.ivImage);

        String imageUrl = "http://maps.example/neshan/Image/" + imageID + "/getImage";
        ImageLoaders.getDiskCache(getActivity()).load(imageUrl).into(imageView);

        return view;
    }
}
