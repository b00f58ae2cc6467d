/*
 * Stand-in for PanoramaGL's spherical panorama, which no registry serves (see ah). Keeps the
 * obfuscated names the app uses: a(hotspot) adds a hotspot, a(image) sets the image shown, g() is
 * the camera. It holds what it is given and draws nothing.
 */
package com.panoramagl;

import java.util.ArrayList;
import java.util.List;

public class ad {
    private final List<com.panoramagl.d.a_2> hotspots = new ArrayList<>();
    private final Camera camera = new Camera();
    private h_2 image;

    public void a(com.panoramagl.d.a_2 hotspot) {
        hotspots.add(hotspot);
    }

    public void a(h_2 image) {
        this.image = image;
    }

    public Camera g() {
        return camera;
    }

    public static class Camera {
        private float fov;
        private float minFov;
        private float maxFov;

        /** Field of view in degrees. */
        public void b(float fov) {
            this.fov = fov;
        }

        /** The range the field of view may be zoomed within, in degrees. */
        public void a(float minFov, float maxFov) {
            this.minFov = minFov;
            this.maxFov = maxFov;
        }
    }
}
