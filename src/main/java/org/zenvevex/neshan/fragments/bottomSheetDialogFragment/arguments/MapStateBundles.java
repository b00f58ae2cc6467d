/*
 * Packs a map state (snapped and GPS positions, speed and heading) into a Bundle under fixed
 * string keys.
 */
package org.zenvevex.neshan.fragments.bottomSheetDialogFragment.arguments;

import android.os.Bundle;

public class MapStateBundles {

    /**
     * Readers of the bundle must use the same key strings; speed is stored as an int and the
     * heading as a float.
     */
    public static Bundle create(double snappedX, double snappedY, double gpsX, double gpsY, int speed, float degree) {
        Bundle bundle = new Bundle();
        bundle.putDouble("SNAPPED_MAP_POS_X", snappedX);
        bundle.putDouble("SNAPPED_MAP_POS_Y", snappedY);
        bundle.putDouble("GPS_MAP_POS_X", gpsX);
        bundle.putDouble("GPS_MAP_POS_Y", gpsY);
        bundle.putInt("SPEED", speed);
        bundle.putFloat("DEGREE", degree);
        return bundle;
    }
}
