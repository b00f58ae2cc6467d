/*
 * Callback taking a touch event and the map view it occurred on, returning a boolean.
 */
package org.zenvevex.map.overlay;

import android.view.MotionEvent;

import org.zenvevex.map.android.view.MapView;

public interface MapTouchListener {

    boolean onTouch(MotionEvent motionEvent, MapView mapView);
}
