/*
 * Shows the integers passed in the "lists" intent extra as pages of a ViewPager, with a circle
 * indicator and a close button. The activity finishes at once when that extra is missing or empty.
 */
package org.zenvevex.neshan.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.neshan.adapter.gallery.ImagePagerAdapter;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.widget.ViewPagerIndicator.CirclePageIndicator;

public class GalleryActivity extends AppCompatActivity {
    private ViewPager viewPager;
    private CirclePageIndicator indicator;
    private ImageButton closeButton;
    private List<Integer> imageList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        bindViews();
        placeholder();
        setupGallery();
        setupClose();
    }

    private void placeholder() {

    }

    private void setupClose() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });
    }

    private void setupGallery() {
        if (getIntent().hasExtra("lists")) {
            imageList = getIntent().getIntegerArrayListExtra("lists");


            // An empty list closes the screen rather than showing a blank pager.
            if (imageList.size() > 0) {
                // The adapter gets the list as passed, and the pager opens on the first page
                // without animation before the indicator is attached.
                ImagePagerAdapter adapter = new ImagePagerAdapter(getSupportFragmentManager(), imageList);
                viewPager.setAdapter(adapter);
                viewPager.setCurrentItem(0, false);
                indicator.setViewPager(viewPager);
            } else {
                finish();
            }
        } else {
              finish();
        }
    }

    private void bindViews() {
        viewPager = (ViewPager) findViewById(R.id.vpMain);
        indicator = (CirclePageIndicator) findViewById(R.id.cpiMain);
        closeButton = (ImageButton) findViewById(R.id.ibClose);
        // Starts empty; setupGallery replaces it with the intent's list.
        imageList = new ArrayList<>();
    }
}
