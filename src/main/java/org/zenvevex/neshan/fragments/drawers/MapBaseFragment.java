/*
 * Hosts a map view with a compass-style button that mirrors the map's rotation. On each touch, the
 * map's current rotation is copied onto the button with a zero-length rotate animation, and
 * mapRotation records the last angle applied. Clicking the button animates the map and the button
 * back to north over one second, then sets mapRotation to 0. The button is hidden once it has been
 * wired up.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.util.MapLayers;

public class MapBaseFragment extends Fragment {

    private ImageView rotationButton;
    /**
     * The last angle, in degrees, drawn on the button; it is the start angle for the next rotate
     * animation.
     */
    private float mapRotation;
    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drawer_map, container, false);
        setupMap(view);

        return view;
    }

    private void setupMap(View view) {
        mapView = (MapView) view.findViewById(R.id.map);
        MapLayers.addLayer(getActivity(), mapView, "single");

        // keep the compass button in sync with the map rotation
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // rotationButton is assigned later in setupMap, which is fine because touches only
                // arrive after setupMap returns.
                float rotation = mapView.getMapRotation();
                // Rotates about the button's centre from the previous angle to the current one.
                // With zero duration and fillAfter the new angle takes effect at once and stays.
                RotateAnimation animation = new RotateAnimation(mapRotation, rotation, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                animation.setDuration(0);
                animation.setFillAfter(true);
                rotationButton.startAnimation(animation);
                mapRotation = rotation;

                // Returning false lets the map still receive the touch, so panning and rotating
                // keep working.
                return false;
            }
        });

        rotationButton = (ImageView) view.findViewById(R.id.map_rotation);
        rotationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                float to;
                // Turns toward the nearer upright angle: 270 goes to 360 (90 degrees), while 90
                // goes to 0.
                if (mapRotation > 180) {
                    to = 360;
                } else {
                    to = 0;
                }

                RotateAnimation animation = new RotateAnimation(mapRotation, to, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                animation.setDuration(1000);
                animation.setFillAfter(true);

                // Drives the map's rotation frame by frame over the same second as the button
                // animation, so the two stay in step.
                ValueAnimator anim = ValueAnimator.ofFloat(mapRotation, to);
                anim.setDuration(1000);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        Float animatedValue = (Float) valueAnimator.getAnimatedValue();
                        mapView.setMapRotation(animatedValue, 0);
                    }
                });
                anim.start();

                rotationButton.startAnimation(animation);

                // 0 and 360 point the same way, so the stored angle is normalised to 0 for the
                // next touch animation.
                mapRotation = 0;
            }
        });
        // The button is hidden after setup, but its listeners stay attached if it is shown later.
        rotationButton.setVisibility(View.GONE);
    }
}
