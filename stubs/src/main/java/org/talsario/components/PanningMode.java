/* Stand-in for the map renderer (native map SDK). */
package org.talsario.components;

public enum PanningMode {
    PANNING_MODE_STICKY_FINAL
}
