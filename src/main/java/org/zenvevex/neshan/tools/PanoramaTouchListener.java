package org.zenvevex.neshan.tools;

import com.panoramagl.h_2;

import org.zenvevex.neshan.activities.PanoramaActivity;

public class PanoramaTouchListener extends com.panoramagl.d.a_2 {

    private PanoramaActivity activity;

    public PanoramaTouchListener(PanoramaActivity activity, long duration, h_2 panorama,
                          float fromAngleX, float fromAngleY, float toAngleX, float toAngleY) {
        super(duration, panorama, fromAngleX, fromAngleY, toAngleX, toAngleY);
        this.activity = activity;
    }

    @Override
    public boolean d(Object caller) {
        boolean output = super.d(caller);
        activity.onDirectionSelected(c());
        return output;
    }
}
