package org.zenvevex.neshan.adapter.gallery;

import android.os.Bundle;
import android.support.v4.app.h;
import android.support.v4.app.m;
import android.support.v4.app.q;

import java.util.List;

import org.zenvevex.neshan.fragments.ImagePreviewFragment;

/**
 * One ImagePreviewFragment per image id, in list order.
 */
public class ImagePagerAdapter extends q {

    private List<Integer> imageIds;


    public ImagePagerAdapter(m fm, List<Integer> imageIds) {
        super(fm);
        this.imageIds = imageIds;
    }


    @Override
    public h a(int position) {
        h fragment = new ImagePreviewFragment();
        Bundle args = new Bundle();
        // The fragment receives its image id under the key "imageID".
        args.putInt("imageID", imageIds.get(position));
        fragment.g(args);
        return fragment;
    }

    @Override
    public int b() {
        return imageIds.size();
    }
}
