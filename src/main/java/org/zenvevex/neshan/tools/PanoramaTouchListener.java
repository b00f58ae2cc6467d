/*
 * Extends com.panoramagl's a_2 with a PanoramaActivity reference. Its d callback runs the
 * superclass's d and then passes c() to the activity's onDirectionSelected.
 */
package org.zenvevex.neshan.tools;

import com.panoramagl.h_2;

import org.zenvevex.neshan.activities.PanoramaActivity;

public class PanoramaTouchListener extends com.panoramagl.d.a_2 {

    private PanoramaActivity activity;

    public PanoramaTouchListener(PanoramaActivity activity, long id, h_2 image,
                          float pitch, float yaw, float width, float height) {
        super(id, image, pitch, yaw, width, height);
        this.activity = activity;
    }

    @Override
    public boolean d(Object caller) {
        // The superclass result is returned unchanged; the activity is notified only after the
        // superclass code has run.
        boolean output = super.d(caller);
        activity.onDirectionSelected(c());
        return output;
    }
}
