/*
 * Pager adapter turning a list of image ids into preview fragments, one per id, each receiving its
 * id under the key imageID. The list is kept by reference, so getCount reports its current size.
 */
package org.zenvevex.neshan.adapter.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

import org.zenvevex.neshan.fragments.ImagePreviewFragment;

public class ImagePagerAdapter extends FragmentPagerAdapter {

    private List<Integer> imageIds;


    public ImagePagerAdapter(FragmentManager fm, List<Integer> imageIds) {
        super(fm);
        this.imageIds = imageIds;
    }


    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new ImagePreviewFragment();
        Bundle args = new Bundle();
        args.putInt("imageID", imageIds.get(position));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return imageIds.size();
    }
}
