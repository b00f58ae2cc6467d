/*
 * Stand-in for PanoramaGL's hotspot, which no registry serves (see com.panoramagl.ah). Keeps the
 * obfuscated names the app uses: c() is the hotspot's id, d(sender) is called when a touch on it
 * ends. Nothing is drawn.
 */
package com.panoramagl.d;

import com.panoramagl.h_2;

public class a_2 {
    private final long identifier;
    private final h_2 image;
    private final float pitch;
    private final float yaw;
    private final float width;
    private final float height;

    public a_2(long identifier, h_2 image, float pitch, float yaw, float width, float height) {
        this.identifier = identifier;
        this.image = image;
        this.pitch = pitch;
        this.yaw = yaw;
        this.width = width;
        this.height = height;
    }

    public long c() {
        return identifier;
    }

    /** The touch ended on this hotspot; true means the hotspot took it. */
    public boolean d(Object sender) {
        return true;
    }
}
