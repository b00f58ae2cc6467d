/*
 * Stand-in for PanoramaGL's panorama activity (an OpenGL panorama viewer), which no registry
 * serves. It keeps the obfuscated names the app uses and draws nothing: onCreate hands a plain view
 * to a(View), which subclasses override to wrap it, and shows what a(View) returns. a(panorama)
 * sets the panorama shown; l() and m() start and stop rotation by the device's sensors.
 */
package com.panoramagl;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public abstract class ah extends Activity {
    private ad panorama;
    private boolean sensorialRotation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(a(new View(this)));
    }

    protected View a(View contentView) {
        return contentView;
    }

    public void a(ad panorama) {
        this.panorama = panorama;
    }

    public void l() {
        sensorialRotation = true;
    }

    public void m() {
        sensorialRotation = false;
    }
}
